/*
 * Stand-in for the device that starts the app. Under Robolectric it starts the clip server
 * stand-in, builds MainActivity as the launcher would, starts for real each service that the app
 * asked to start (Robolectric only records startService), lets the main looper run for a few
 * seconds, writes pictures of the window to target/start.png and, with the menu open,
 * target/start-menu.png, and prints the title and the rows shown. Its name keeps it out of
 * `mvn test`; the README's start command runs it by name.
 */
package ir.lorsarix.faran.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ir.lorsarix.faran.ContentStructs.CategoryContent;
import ir.lorsarix.faran.MainActivity;
import ir.lorsarix.faran.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void Start() throws Exception {
        HttpServer server = ClipServer.Start(new File(System.getProperty("clipserver.data", "stubs/clipserver")));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Run(5);
            Picture(activity, "target/start.png");

            TextView title = activity.findViewById(R.id.mainCategoryTextView);
            System.out.println("Title: " + title.getText());
            ListView clipList = activity.findViewById(R.id.mainListView);
            for (int i = 0; i < clipList.getChildCount(); i++) {
                View row = clipList.getChildAt(i);
                System.out.println("Clip: " + ((TextView)row.findViewById(R.id.clipItemTitleTextView)).getText()
                        + " | " + ((TextView)row.findViewById(R.id.clipItemSizeTextView)).getText()
                        + " | " + ((TextView)row.findViewById(R.id.clipItemTimeTextView)).getText());
            }

            activity.findViewById(R.id.mainMenuButtonImageView).performClick();
            Run(1);
            Picture(activity, "target/start-menu.png");
            ListView categoryList = activity.findViewById(R.id.menuCategoryListView);
            for (int i = 0; i < categoryList.getAdapter().getCount(); i++) {
                Object item = categoryList.getAdapter().getItem(i);
                if (item instanceof CategoryContent)
                    System.out.println("Category: " + ((CategoryContent)item).categoryTitle);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Runs the main looper for that many seconds, starting each service asked for. */
    static void Run(int seconds) throws Exception {
        for (int tenth = 0; tenth < seconds * 10; tenth++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, tenth);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void Picture(MainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + path);
    }
}
