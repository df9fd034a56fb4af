/*
 * Drives MainActivity's side menu against a database seeded with two categories and three clips,
 * one of them starred. SetUp opens the menu before every test. The walk picks a category by a real
 * touch, then collapses and expands the category list. It goes on to the starred clips, a search,
 * and back to all clips, checking the title text and the shown clip titles after each step, and
 * ends by opening the about and contact screens. A second test taps the first and last rows of the
 * category list and expects nothing to change.
 */
package ir.lorsarix.faran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import ir.lorsarix.faran.ContentStructs.CategoryContent;
import ir.lorsarix.faran.DBHandlers.DBHandlerC;
import ir.lorsarix.faran.DBHandlers.DBHandlerCa;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {

    MainActivity activity;
    ListView clipList;
    ListView categoryList;
    TextView title;

    @Before
    public void SetUp() {
        // Categories 1 and 2 get the titles "cat 1" and "cat 2"; clips 1 and 3 go in category 1
        // and clip 2 in category 2.
        for (int id = 1; id <= 2; id++) {
            CategoryContent category = new CategoryContent();
            category.categoryID = id;
            category.categoryTitle = "cat " + id;
            new DBHandlerCa(RuntimeEnvironment.getApplication()).InsertCategory(category);
        }
        MainActivityTest.StoreClip(1, 1, "alpha clip", "http://clipserver.example/Apps/Faran/1.mp4");
        MainActivityTest.StoreClip(2, 2, "beta clip", "http://clipserver.example/Apps/Faran/2.mp4");
        MainActivityTest.StoreClip(3, 1, "gamma clip", "http://clipserver.example/Apps/Faran/3.mp4");
        // Starring clip 3 before the activity starts makes it the only clip of the starred view.
        new DBHandlerC(RuntimeEnvironment.getApplication()).SetStarByClipID(3, true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clipList = activity.findViewById(R.id.mainListView);
        categoryList = activity.findViewById(R.id.menuCategoryListView);
        title = activity.findViewById(R.id.mainCategoryTextView);
        // The menu is opened here, so every test starts with the category list and search box
        // shown.
        activity.findViewById(R.id.mainMenuButtonImageView).performClick();
    }

    /** A finger's tap on the list, at the middle of its row at that position. */
    void TapRow(ListView listView, int position) {
        // getChildAt counts visible children from the top, so position matches the adapter index
        // only while the list is not scrolled.
        View row = listView.getChildAt(position);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, go through the list's own touch handling, so
        // the clicked position comes from where the touch landed.
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the main looper one second lets the list run the click it handles after the up
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void Check(String expectedTitle, List<String> expectedClips) {
        assertEquals(expectedTitle, title.getText().toString());
        assertEquals(expectedClips, MainActivityTest.ShownTitles(clipList));
    }

    @Test
    public void MenuWalksCategoryStarredSearchAndBack() {
        assertTrue(activity.findViewById(R.id.menuSearchEditText).isShown());
        // Child 1 is category 1, so clips 3 and 1 show newest first under its title.
        TapRow(categoryList, 1);
        Check("cat 1", List.of("gamma clip", "alpha clip"));

        View categoryRow = activity.findViewById(R.id.menuCategoryRelativeLayout);
        // Each click on the category row flips the list: first to a count of 2 with
        // menuFleshImageView90 visible, then back to 4 with menuFleshImageView0 visible.
        categoryRow.performClick();
        assertEquals(2, categoryList.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuFleshImageView90).getVisibility());
        categoryRow.performClick();
        assertEquals(4, categoryList.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuFleshImageView0).getVisibility());

        activity.findViewById(R.id.menuStaredRelativeLayout).performClick();
        Check("پسندیده", List.of("gamma clip"));

        EditText search = activity.findViewById(R.id.menuSearchEditText);
        search.setText("eta");
        // "eta" matches only "beta clip", in the middle of the title, so the search is not
        // prefix-only.
        Check("نتایج جستوجو", List.of("beta clip"));
        search.setText("");
        // Clearing the search brings back the all-categories title and every clip, newest first.
        Check("همه دسته ها", List.of("gamma clip", "beta clip", "alpha clip"));

        activity.findViewById(R.id.menuCategoryRelativeLayout).performClick();
        activity.findViewById(R.id.menuAllCategoryRelativeLayout).performClick();
        Check("همه دسته ها", List.of("gamma clip", "beta clip", "alpha clip"));

        activity.findViewById(R.id.menuAboutRelativeLayout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menuContactRelativeLayout).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Checked last, so every cursor opened during the walk is covered.
        assertFalse(MainActivityTest.CursorLeftOpen());
    }

    @Test
    public void TapOnHeaderOrFooterDoesNothing() {
        // With two categories the adapter counts 4, so children 0 and 3 are the rows outside the
        // categories; tapping them must leave the all-categories view as it was.
        TapRow(categoryList, 0);
        TapRow(categoryList, 3);
        Check("همه دسته ها", List.of("gamma clip", "beta clip", "alpha clip"));
    }
}
