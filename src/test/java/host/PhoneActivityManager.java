package host;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The phone's ActivityManager as far as Robolectric lacks it: memory use of running processes,
 * which Robolectric's own answers with null. Each pid's proportional set size is set in PSS_KB.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {
    public static final Map<Integer, Integer> PSS_KB = new HashMap<>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = PSS_KB.getOrDefault(pids[i], 0);
        }
        return infos;
    }
}
