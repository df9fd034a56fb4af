/*
 * Tests PlayerActivity and the clip rows' download, share and star buttons against a fresh
 * TestServer per test. The server always answers the image path StoreClip uses with a real PNG
 * from the drawables. Clips are seeded with MainActivityTest.StoreClip. The player is either built
 * from the intent a row click starts or opened directly with a clip ID extra. Downloads are
 * checked by reading the saved file under the app's folder in external storage, and HeldOpen scans
 * /proc/self/fd for a descriptor still open on it. Playback, dialogs and toasts are read through
 * Robolectric shadows.
 */
package ir.lorsarix.faran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    static final String URL = "http://clipserver.example/Apps/Faran/";
    /**
     * The bytes the server returns for a clip and that Downloaded writes; tests compare saved
     * files against them byte for byte.
     */
    static final byte[] MEDIA = new byte[20000];

    Application app;
    TestServer server;

    @Before
    public void SetUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        // Every stored clip's image points at none.png, so the image requests that the screens
        // make get a decodable picture instead of a 404.
        server.Reply("/Apps/Faran/none.png", 200, Files.readAllBytes(new File("src/main/res/drawable/player_play_icon_image.png").toPath()));
    }

    @After
    public void TearDown() {
        // Stopping the server frees port 80 for the next test's server.
        server.close();
    }

    PlayerActivity OpenPlayer(int clipID) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra(DBManager.CLIP_ID_COLUMN_NAME, clipID);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    View FirstRow(MainActivity activity) {
        ListView clipList = activity.findViewById(R.id.mainListView);
        // Called only for its layout pass, so the first row exists before getChildAt reads it.
        MainActivityTest.ShownTitles(clipList);
        return clipList.getChildAt(0);
    }

    static File OnDisk(String name) {
        // Concatenated so that a name of "" gives the folder itself, which Downloaded uses for
        // mkdirs.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/فاران/", name);
    }

    /** A copy of the clip as a finished download leaves it. */
    static void Downloaded(String name) throws Exception {
        OnDisk("").mkdirs();
        Files.write(OnDisk(name).toPath(), MEDIA);
    }

    /** Whether this process still holds a file descriptor on the file. */
    static boolean HeldOpen(File file) {
        // Each entry in /proc/self/fd links to the file an open descriptor refers to; comparing
        // with toRealPath resolves symlinks, so a match means the file is still open.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors)
                if (file.toPath().toRealPath().equals(Files.readSymbolicLink(descriptor)))
                    return true;
        } catch (IOException e) {
            // A descriptor closed while the list was read: the caller looks again.
            return true;
        }
        return false;
    }

    static int ImageRes(ImageView imageView) {
        // Reads back the resource ID the drawable was made from, so the play and pause icons can
        // be told apart.
        return shadowOf(imageView.getDrawable()).getCreatedFromResId();
    }

    /* * * * * * * * * * * * *
     * Play, download and share
     * * * * * * * * * * * * */

    @Test
    public void RowOpensPlayerWhichPlaysVideoAndFadesControls() {
        MainActivityTest.StoreClip(1, 1, "video", URL + "v.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirstRow(main).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The row's click only records the player intent; building the activity from that intent
        // checks that the clip ID reaches the player.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, opened).setup().get();

        // The first tap sets the VideoView to the clip URL and starts it, the second pauses it,
        // and the icon follows each state.
        player.playImageView.performClick();
        assertEquals(URL + "v.mp4", shadowOf(player.videoView).getVideoURIString());
        assertTrue(player.videoView.isPlaying());
        assertEquals(R.drawable.player_pause_icon_image, ImageRes(player.playImageView));
        player.playImageView.performClick();
        assertFalse(player.videoView.isPlaying());
        assertEquals(R.drawable.player_play_icon_image, ImageRes(player.playImageView));

        player.favoritImageView.performClick();
        assertTrue(new DBHandlerC(app).GetClipByClipID(1).star);
        // The star change is the first broadcast in this test, so index 0 holds it.
        assertEquals(MainActivity.CLIP_DATA_UPDATE_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // After five idle seconds the controls carry the fade-out animation; a tap on the catcher
        // layer swaps in the fade-in one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(player.fadeOutAnimation, player.controlRelativeLayout.getAnimation());
        player.clickCatcherRelativeLayout.performClick();
        assertSame(player.fadeInAnimation, player.controlRelativeLayout.getAnimation());
    }

    @Test
    public void PlaysAudioWithClipImage() throws Exception {
        MainActivityTest.StoreClip(2, 1, "song", URL + "s.mp3");
        // Gives the URL a 180000 ms duration so the shadow player can prepare it; the seek bar
        // maximum is checked against it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URL + "s.mp3")), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A call in a state the player does not allow puts it in its error state, as on a device.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        PlayerActivity player = OpenPlayer(2);

        // Both taps come before the clip is prepared; it starts once preparation ends.
        player.playImageView.performClick();
        player.playImageView.performClick();
        // Waits for the sound image to show instead of a fixed delay, since preparation ends on
        // the shadow player's own schedule.
        assertTrue(TestServer.Await(() -> player.soundImageView.getVisibility() == View.VISIBLE));
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(180000, player.seekBar.getMax());
        assertEquals(R.drawable.player_pause_icon_image, ImageRes(player.playImageView));
    }

    @Test
    public void DownloadSavesFileAndClosesDialogWithToast() throws Exception {
        server.Reply("/Apps/Faran/v.mp4", 200, MEDIA);
        MainActivityTest.StoreClip(1, 1, "video", URL + "v.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The download button inside the row, not the row itself, starts the download and its
        // progress dialog.
        FirstRow(main).findViewById(R.id.clipItemDownloadButtonImageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(TestServer.Await(() -> !dialog.isShowing()));

        assertArrayEquals(MEDIA, Files.readAllBytes(OnDisk("v.mp4").toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("v.mp4"));
        // Polled, because the file may still be held open for a moment after the dialog closes.
        assertTrue(TestServer.Await(() -> !HeldOpen(OnDisk("v.mp4"))));
    }

    @Test
    public void ShareSendsUrlThenDownloadedStream() throws Exception {
        MainActivityTest.StoreClip(1, 1, "video", URL + "v.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        FirstRow(main).findViewById(R.id.clipItemShareButtonImageView).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(URL + "v.mp4", shared.getStringExtra(Intent.EXTRA_TEXT));

        // With the file on disk, the player's share sends a video/mp4 stream of that file instead
        // of the URL as text.
        Downloaded("v.mp4");
        OpenPlayer(1).shareImageView.performClick();
        // Read from the application shadow, since the player built on the line above is not kept
        // in a variable.
        shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", shared.getType());
        assertEquals(Uri.fromFile(OnDisk("v.mp4")), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /* * * * * * * * * * * * *
     * Other file types, failed and repeated downloads, the row star
     * * * * * * * * * * * * */

    @Test
    public void OtherFileTypeGoesToAnotherAppWithItsType() throws Exception {
        MainActivityTest.StoreClip(3, 1, "other", URL + "o.3gp");
        Downloaded("o.3gp");
        PlayerActivity player = OpenPlayer(3);

        player.playImageView.performClick();
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(OnDisk("o.3gp")), view.getData());
    }

    @Test
    public void NotFoundFailsTheDownload() throws Exception {
        // No reply is set for missing.mp4, so TestServer answers 404.
        MainActivityTest.StoreClip(1, 1, "video", URL + "missing.mp4");
        PlayerActivity player = OpenPlayer(1);

        player.downloadImageView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestServer.Await(() -> !dialog.isShowing()));
        assertEquals("بارگیری ناموفق بود", ShadowToast.getTextOfLatestToast());
        // A failed download leaves no partial file behind.
        assertFalse(OnDisk("missing.mp4").exists());
    }

    @Test
    public void AlreadyDownloadedClipOnlyGivesItsToast() throws Exception {
        MainActivityTest.StoreClip(1, 1, "video", URL + "v.mp4");
        Downloaded("v.mp4");
        PlayerActivity player = OpenPlayer(1);

        player.downloadImageView.performClick();
        // One toast, no dialog and no request for v.mp4 together show that the file on disk
        // stopped the download before it began.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(server.requests.stream().noneMatch(r -> r.endsWith("v.mp4")));
    }

    @Test
    public void StarToggleKeepsRowInStep() {
        MainActivityTest.StoreClip(1, 1, "video", URL + "v.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView clipList = main.findViewById(R.id.mainListView);
        View row = FirstRow(main);

        ((ToggleButton)row.findViewById(R.id.clipItemStarButtonImageView)).performClick();
        assertTrue(new DBHandlerC(app).GetClipByClipID(1).star);
        // Rebinding position 0 into the same row view checks that the adapter reads the stored
        // star, not just the button's own toggled state.
        View bound = clipList.getAdapter().getView(0, row, clipList);
        assertTrue(((ToggleButton)bound.findViewById(R.id.clipItemStarButtonImageView)).isChecked());
    }
}
