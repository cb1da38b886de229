/*
 * Places WidgetProvider and WidgetProvider2 widgets through Robolectric's AppWidgetManager shadow,
 * clicks buttons on the rendered widget views and checks the results. The results checked are the
 * Wi-Fi state, the resource the Wi-Fi icon was made from, the toasts shown and the light-theme
 * background. place gives the live view of a widget, so later updates from the provider show up in
 * the same view object the test holds.
 */
package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.seventwoone.superpowersaver.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    Application app;
    WifiManager wifi;
    AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        widgets = AppWidgetManager.getInstance(app);
    }

    /** Places the widget on the home screen, which has its provider update it, and returns its view. */
    View place(Class<? extends AppWidgetProvider> provider) {
        // createWidget inflates R.layout.widget for a new widget id and has the provider update
        // it. Idling then runs any work the update posted before the view is returned.
        int id = shadowOf(widgets).createWidget(provider, R.layout.widget);
        ShadowLooper.idleMainLooper();
        return shadowOf(widgets).getViewFor(id);
    }

    static int wifiIcon(View widget) {
        // getCreatedFromResId gives the resource the icon's drawable was loaded from, so the test
        // compares resource ids instead of pixels.
        return shadowOf(((ImageView) widget.findViewById(R.id.wifiaction)).getDrawable()).getCreatedFromResId();
    }

    void press(View widget, int button) {
        // performClick fires the view's click handler. Idling afterwards delivers whatever the
        // click sent.
        widget.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiButtonTogglesWifiAndTheIconFollows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NotifWidget", true).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both providers go through the same steps, and Wi-Fi is switched back on at the start of
        // each pass, so the second pass starts from the same state as the first.
        for (Class<? extends AppWidgetProvider> provider : java.util.Arrays.asList(WidgetProvider.class, WidgetProvider2.class)) {
            wifi.setWifiEnabled(true);
            View widget = place(provider);
            // With NotifWidget on, notification 0 exists; sending its content intent and idling
            // must leave the Wi-Fi icon set to color_set_1_primary.
            shadowOf(notifications).getNotification(0).contentIntent.send();
            ShadowLooper.idleMainLooper();
            assertEquals(R.color.color_set_1_primary, wifiIcon(widget));
            press(widget, R.id.wifibtn);
            assertFalse(wifi.isWifiEnabled());
            // Idling the looper for 5 s also advances its clock, so work posted with a delay runs;
            // only after that must the icon be gray_row_color.
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(R.color.gray_row_color, wifiIcon(widget));
            // A second press must switch Wi-Fi back on.
            press(widget, R.id.wifibtn);
            assertTrue(wifi.isWifiEnabled());
        }
    }

    @Test
    public void ramButtonToastsWhatItFreed() {
        View widget = place(WidgetProvider.class);
        // The toast text must be ramCleaning right after the press, and ramClean once 3 s of
        // looper time have passed.
        press(widget, R.id.clnrambtn);
        assertEquals(app.getString(R.string.ramCleaning), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.ramClean), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightThemeLightensTheBackground() {
        // With theme true, WidgetProvider2's LinearLayout1 must get the solid background #dfdfdf.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("theme", true).commit();
        View widget = place(WidgetProvider2.class);
        assertEquals(Color.parseColor("#dfdfdf"), ((ColorDrawable) widget.findViewById(R.id.LinearLayout1).getBackground()).getColor());
    }
}
