/*
 * Checks how the app answers CONNECTIVITY_ACTION when the iNEtwork preference is on. network sets
 * Wi-Fi and mobile data in Robolectric's shadows, and modesAskedFor sends the broadcast and
 * collects the networkMode extras of the MODIFY_NETWORK_MODE broadcasts sent in reply. setUp
 * stores "1" under gsmPowerSave and "9" under gsmNormal, and the tests expect those same values
 * back.
 */
package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import brareBex.GetPreferences;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    Application app;
    TelephonyManager phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GetPreferences gp = new GetPreferences();
        gp.createPref(app);
        gp.setCustomValues("iNEtwork", true);
        gp.setDefaultStringValues("gsmPowerSave", "1");
        gp.setDefaultStringValues("gsmNormal", "9");
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    void network(boolean wifi, boolean data) {
        NetworkInfo.State state = wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Builds a TYPE_WIFI info with subtype 0 that is always available; its detailed state and
        // its state both follow the wifi flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(phone).setDataEnabled(data);
    }

    /** The network modes asked for by the broadcasts the change sent. */
    List<Integer> modesAskedFor() {
        // Clearing first means only broadcasts caused by this one send are counted; without it, a
        // second call in the same test would also return the modes from earlier calls.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling it delivers the broadcast and any
        // replies.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.internal.telephony.MODIFY_NETWORK_MODE".equals(i.getAction()))
                .map(i -> i.getIntExtra("networkMode", -1)).collect(Collectors.toList());
    }

    @Test
    public void smartNetworkPicksTheModeForTheConnection() {
        // Trace: Wi-Fi connected gives [1], the gsmPowerSave value. No Wi-Fi but data on gives
        // [9], the gsmNormal value. Neither gives [1] again. Each change must produce exactly one
        // request.
        network(true, true);
        assertEquals(List.of(1), modesAskedFor());
        network(false, true);
        assertEquals(List.of(9), modesAskedFor());
        network(false, false);
        assertEquals(List.of(1), modesAskedFor());
    }

    @Test
    public void smartNetworkLeavesTheModeAloneDuringACall() {
        // OFFHOOK means a call is in progress. No Wi-Fi with data on would otherwise ask for 9,
        // but here no mode request may be sent at all.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        network(false, true);
        assertTrue(modesAskedFor().isEmpty());
    }
}
