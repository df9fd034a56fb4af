/*
 * Shared test helpers for the clip database and the main list, plus a start-up test for
 * MainActivity. StoreClip writes a clip row directly through DBHandlerC. ShownTitles forces a
 * layout so the ListView creates its rows, then reads their titles. CursorLeftOpen checks
 * Robolectric's close-guard reports for an unclosed cursor. The other test classes reuse these
 * helpers.
 */
package ir.lorsarix.faran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

import ir.lorsarix.faran.ContentStructs.ClipContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.Services.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /* * * * * * * * * * * * *
     * Helpers shared by the tests
     * * * * * * * * * * * * */

    static void StoreClip(int clipID, int categoryID, String title, String clipURL) {
        ClipContent clipContent = new ClipContent();
        clipContent.clipID = clipID;
        clipContent.categoryID = categoryID;
        clipContent.title = title;
        clipContent.clipURL = clipURL;
        // Image URL, size and time are fixed; callers vary only id, category, title and clip URL.
        clipContent.imageURL = "http://clipserver.example/Apps/Faran/none.png";
        clipContent.size = "1 MB";
        clipContent.time = "01:00";
        new DBHandlerC(RuntimeEnvironment.getApplication()).InsertClip(clipContent);
    }

    /** The titles of the rows that the list shows, top first. */
    static List<String> ShownTitles(ListView listView) {
        // A ListView makes child rows only when it is laid out; a 4000-pixel height leaves room
        // for every row the tests store, so no row is left unmade below the visible area.
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView title = listView.getChildAt(i).findViewById(R.id.clipItemTitleTextView);
            // Rows without a title view are left out, so the list holds only clip titles.
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Whether a cursor that was opened is still open. */
    static boolean CursorLeftOpen() {
        // Only close-guard reports naming AbstractCursor.close count, so other unclosed resources
        // do not make this true.
        return ShadowCloseGuard.getErrors().stream().anyMatch(error -> error.getMessage().contains("AbstractCursor.close"));
    }

    /* * * * * * * * * * * * *
     * Start
     * * * * * * * * * * * * */

    @Test
    public void StartShowsTitleAndClipsNewestFirstAndAsksForUpdateService() {
        // Clip 2 is stored after clip 1, and the list is expected to show it first.
        StoreClip(1, 10, "old clip", "http://clipserver.example/Apps/Faran/a.mp4");
        StoreClip(2, 10, "new clip", "http://clipserver.example/Apps/Faran/b.mp4");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("همه دسته ها", ((TextView)activity.findViewById(R.id.mainCategoryTextView)).getText().toString());
        List<String> titles = ShownTitles((ListView)activity.findViewById(R.id.mainListView));
        assertEquals(List.of("new clip", "old clip"), titles);
        // Robolectric only records this start request; the service itself does not run in this
        // test.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }
}
