/*
 * Builds the main screen: a list of clips under a category title, with a right-side sliding menu
 * that MenuManager wires to change what the list shows. onCreate starts the update service,
 * attaches the menu, looks up views, gives the list an adapter for all categories, then hands the
 * list and the title to MenuManager. The list view is kept in a static field so the static
 * receiver can refresh it and post a new-clip notification when an update broadcast arrives.
 */
package ir.lorsarix.faran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ir.lorsarix.faran.Adapters.ClipAdapter;
import ir.lorsarix.faran.Services.UpdateService;
import ir.lorsarix.faran.Utilities._NotificationManager;

public class MainActivity extends FragmentActivity {

    /* * * * * * * * *
     * Static Fields *
     * * * * * * * * */

    public static String CLIP_DATA_UPDATE_ACTION = "ClipDataUpdateAction";


    /* * * * * * * * * *
     * Instance Fields *
     * * * * * * * * * */

    static ListView clipListView;

    SlidingMenu slidingMenu;

    Typeface byekanPlusBold;

    TextView categoryTextView;
    ImageView menuButtonImageView;


    /* * * * * * * * *
     * On Create ...
     * * * * * * * * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        byekanPlusBold = Typeface.createFromAsset(getAssets(), "fonts/byekan_plus_bold.ttf");

        categoryTextView = (TextView)findViewById(R.id.mainCategoryTextView);
        categoryTextView.setTypeface(byekanPlusBold);

        // Run Update Service
        Intent mIntent = new Intent(this, UpdateService.class);
        // Started on every create; if the service is already running, Android delivers another
        // start request to it.
        startService(mIntent);

        // Setup SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindOffsetRes(R.dimen.slide_menu_slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);

        slidingMenu.attachToActivity(MainActivity.this, SlidingMenu.SLIDING_CONTENT);
        // The menu layout must be set before MenuManager.Setup, which finds the menu's views
        // through slidingMenu.findViewById.
        slidingMenu.setMenu(R.layout.menu_layout);

        // FindViews must run first, since AdjustViews uses both views it finds and Setup uses
        // clipListView.
        FindViews();
        AdjustViews();
        MenuManager.Setup(MainActivity.this, slidingMenu, clipListView, categoryTextView);
    }


    /* * * * * * * * *
     * Find Views ...
     * * * * * * * * */

    void FindViews() {
        clipListView = (ListView)findViewById(R.id.mainListView);
        menuButtonImageView = (ImageView)findViewById(R.id.mainMenuButtonImageView);
    }


    /* * * * * * * * * * * *
     * Adjust Views ...
     * * * * * * * * * * * */

    void AdjustViews() {
        ClipAdapter clipAdapter = new ClipAdapter();
        clipAdapter.context = MainActivity.this;
        // The list starts with clips of every category; MenuManager later sets its own adapter
        // when a menu entry is chosen.
        clipAdapter.Config(ClipAdapter.CATEGORY_ALL);

        clipListView.setAdapter(clipAdapter);

        menuButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingMenu.showMenu();
            }
        });
    }


    /* * * * * * * * * * * * *
     * Broadcast Receiver
     * * * * * * * * * * * * */

    public static class UpdateClipsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast holds because this list is only given ClipAdapter instances, here and in
            // MenuManager; the notification is posted even when no list exists.
            if(clipListView != null)
                ((ClipAdapter)clipListView.getAdapter()).notifyDataSetChanged();
            _NotificationManager.ShowNotifyCation(context,
                                                   "کلیپ جدید",
                                                    "در فاران کلیپ جدید دارید",
                                                    new Intent(context, MainActivity.class),
                                                    R.drawable.notification_image,
                                                    R.raw.notification_sound,
                                                    0);
        }

    }

}
