/*
 * Launches MainActivity under Robolectric the way a phone's launcher would, prints what its Home
 * screen shows and saves a rendering of it to target/home.png. Two apps are installed first: Notes
 * with FLAG_STOPPED and Maps with no flags, both launchable. Then the toolbar title, the text of
 * the choose view and every row of the list are printed. Last, the window is laid out at a fixed
 * pixel size, drawn into a bitmap and written as PNG.
 */
package host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import activity.MainActivity;

import com.seventwoone.superpowersaver.R;

import android.support.v7.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches activity.MainActivity in its host, Robolectric, as a phone's launcher would,
 * prints what the Home screen shows and saves a screenshot to target/home.png. Run it with
 * mvn -B test -Dtest=AppHost (stubs/ comes first on PATH, so root commands reach stubs/su).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The clip info and the installed apps are set up before the activity is built, so
        // anything it looks up during setup already finds them.
        Phone.mediaPlays();
        Phone.installApp(context, "org.example.notes", "Notes", ApplicationInfo.FLAG_STOPPED, true);
        Phone.installApp(context, "org.example.maps", "Maps", 0, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup queued on the main looper, so the views read below show its
        // results.
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Mode: " + ((TextView) activity.findViewById(R.id.choose)).getText());
        ListView list = (ListView) activity.findViewById(R.id.list);
        System.out.println("Stopped apps: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a new row for each index, so
            // reading rows needs no layout pass of the list itself.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txt)).getText() + " (" + ((TextView) row.findViewById(R.id.cur)).getText() + ")");
        }

        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is 360 by 640 dp at xhdpi, where 1 dp is 2 px, so the render matches
        // the screen in the @Config qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // draw only gives a picture after measure and layout have run; without them the views have
        // zero size and the bitmap stays blank.
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/home.png");
        // FileOutputStream throws if target/ does not exist, which a Maven build creates;
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
