/*
 * Runs UpdateService against a TestServer that answers the categories and posts paths with JSON
 * built by Answer and Clip. Sync starts the service, waits for two more requests and then settles
 * the looper so both replies are handled. The tests check the rows written through the DB handlers
 * and the dates saved in SharedPrefManager. They also check that those dates are sent on the next
 * request, and which broadcasts and notification follow a sync. Further cases cover a failed reply
 * and a boot broadcast.
 */
package ir.lorsarix.faran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ir.lorsarix.faran.ContentStructs.CategoryContent;
import ir.lorsarix.faran.ContentStructs.ClipContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBHandlerCa;
import ir.lorsarix.faran.Services.UpdateService;
import ir.lorsarix.faran.Utilities.SharedPrefManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    static final String CATS = "/Apps/Faran/jsoncats.php";
    static final String POSTS = "/Apps/Faran/jsonposts.php";

    Application app;
    TestServer server;

    @Before
    public void SetUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
    }

    @After
    public void TearDown() {
        server.close();
    }

    /**
     * type, id and cat go in as numbers, the rest as strings; the image and media links come from
     * id, so id 5 gives .../5.png and .../5.mp4.
     */
    static String Clip(int type, int id, int cat, String title) {
        return "{\"type\":" + type + ",\"id\":" + id + ",\"cat\":" + cat + ",\"title\":\"" + title + "\",\"content\":\"c\","
                + "\"imglink\":\"http://clipserver.example/Apps/Faran/" + id + ".png\",\"medialink\":\"http://clipserver.example/Apps/Faran/" + id + ".mp4\","
                + "\"date\":\"d\",\"size\":\"1 MB\",\"time\":\"00:30\"}";
    }

    /**
     * Both replies carry the same date, inserted unquoted, so "100" becomes the JSON number 100.
     */
    void Answer(String cats, String posts, String date) {
        server.Reply(CATS, "{\"dastebandi\":[" + cats + "],\"date\":" + date + "}");
        server.Reply(POSTS, "{\"mataleb\":[" + posts + "],\"date\":" + date + "}");
    }

    /** Starts UpdateService for real and waits for both replies to be handled. */
    void Sync() throws Exception {
        // Counting from the current size lets Sync wait for this run's two requests even when
        // earlier ones were recorded.
        int before = server.requests.size();
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        TestServer.Await(() -> server.requests.size() >= before + 2);
        // Await returns once the requests have arrived, which can be before their replies are
        // parsed, so Settle gives the replies time to be handled.
        TestServer.Settle();
    }

    boolean Broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    /* * * * * * * * * * * * *
     * First sync
     * * * * * * * * * * * * */

    @Test
    public void FirstSyncFillsListMenuAndNotifies() throws Exception {
        Answer("{\"type\":1,\"id\":1,\"name\":\"cat one\"},{\"type\":1,\"id\":2,\"name\":\"cat two\"}",
               Clip(1, 1, 1, "clip one") + "," + Clip(1, 2, 2, "clip two"), "100");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedService();
        // Robolectric only records the start that MainActivity asked for, so the service is built
        // from that same intent and run by hand.
        Robolectric.buildService(UpdateService.class, asked).create().startCommand(0, 1);

        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification marks that new clips were stored; the second wait, whose result is not
        // checked, gives the menu adapter time to grow to four rows before it is read.
        assertTrue(TestServer.Await(() -> shadowOf(notificationManager).size() > 0));
        TestServer.Await(() -> ((ListView)activity.findViewById(R.id.menuCategoryListView)).getAdapter().getCount() == 4);

        // On a first sync both paths are asked with date=0; sorting removes any dependence on
        // which request went out first.
        assertEquals(List.of("jsoncats.php?date=0", "jsonposts.php?date=0"),
                server.requests.stream().filter(r -> r.contains(".php")).map(r -> r.substring(r.lastIndexOf('/') + 1)).sorted().toList());
        // "clip two" comes first, the same newest-first order that MainActivityTest expects.
        assertEquals(List.of("clip two", "clip one"), MainActivityTest.ShownTitles((ListView)activity.findViewById(R.id.mainListView)));
        ListView menuList = activity.findViewById(R.id.menuCategoryListView);
        // Item 0 is not a category, so the two categories sit at positions 1 and 2.
        assertEquals("cat one", ((CategoryContent)menuList.getAdapter().getItem(1)).categoryTitle);
        assertEquals("cat two", ((CategoryContent)menuList.getAdapter().getItem(2)).categoryTitle);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("کلیپ جدید", shadowOf(notification).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(MainActivityTest.CursorLeftOpen());
    }

    /* * * * * * * * * * * * *
     * Edits, deletions, saved dates and failures
     * * * * * * * * * * * * */

    @Test
    public void EditKeepsStarAndTypeThreeDeletes() throws Exception {
        MainActivityTest.StoreClip(5, 1, "old title", "http://clipserver.example/Apps/Faran/5.mp4");
        MainActivityTest.StoreClip(6, 1, "doomed", "http://clipserver.example/Apps/Faran/6.mp4");
        DBHandlerC dbHandlerC = new DBHandlerC(app);
        dbHandlerC.SetStarByClipID(5, true);
        CategoryContent category = new CategoryContent();
        category.categoryID = 1;
        category.categoryTitle = "doomed";
        new DBHandlerCa(app).InsertCategory(category);

        // A type-2 entry edits clip 5, a type-3 entry removes clip 6, and the type-3 category
        // entry removes category 1, as the asserts below require.
        Answer("{\"type\":3,\"id\":1,\"name\":\"\"}", Clip(2, 5, 1, "new title") + "," + Clip(3, 6, 1, "doomed"), "7");
        Sync();

        ClipContent edited = dbHandlerC.GetClipByClipID(5);
        assertEquals("new title", edited.title);
        // The star set locally before the sync survives the edit.
        assertTrue(edited.star);
        assertNull(dbHandlerC.GetClipByClipID(6));
        assertNull(new DBHandlerCa(app).GetCategoryByCategoryID(1));
    }

    @Test
    public void SavedDateIsSentOnNextSyncAndMinuteTick() throws Exception {
        Answer("{\"type\":1,\"id\":1,\"name\":\"cat\"}", Clip(1, 1, 1, "clip"), "200");
        Sync();
        // Both reply dates are saved, under the keys date1 and date2.
        assertEquals("200", SharedPrefManager.GetString(app, "date1", "none"));
        assertEquals("200", SharedPrefManager.GetString(app, "date2", "none"));

        server.requests.clear();
        // A minute-tick broadcast starts the next sync without starting the service again, and
        // those requests carry the saved date 200.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(TestServer.Await(() -> server.requests.size() >= 2));
        assertTrue(server.requests.contains(CATS + "?date=200"));
        assertTrue(server.requests.contains(POSTS + "?date=200"));
    }

    @Test
    public void NoBroadcastWhenNoItemsCame() throws Exception {
        // Empty arrays still move the saved date to 300, but no change broadcast is sent.
        Answer("", "", "300");
        Sync();

        assertEquals("300", SharedPrefManager.GetString(app, "date2", "none"));
        assertFalse(Broadcast(MainActivity.CLIP_DATA_UPDATE_ACTION));
        assertFalse(Broadcast(MenuManager.UPDATE_CATEGORY_DATA_ACTION));
    }

    @Test
    public void FailedOrMalformedReplyChangesNothingAndKeepsDate() throws Exception {
        // A 500 status with a valid body, and a 200 with a body that is not JSON: neither may save
        // a date, store clips or broadcast.
        server.Reply(CATS, 500, "{\"dastebandi\":[],\"date\":9}".getBytes());
        server.Reply(POSTS, "not json");
        Sync();

        assertEquals("none", SharedPrefManager.GetString(app, "date1", "none"));
        assertEquals("none", SharedPrefManager.GetString(app, "date2", "none"));
        assertTrue(new DBHandlerC(app).GetAllClips().isEmpty());
        assertFalse(Broadcast(MainActivity.CLIP_DATA_UPDATE_ACTION));
    }

    /* * * * * * * * * * * * *
     * Boot
     * * * * * * * * * * * * */

    @Test
    public void BootCompletedAsksToStartUpdateService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the started service
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }
}
