package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's side that Robolectric lacks and a real phone has: installed apps and media info for
 * the raw clips, and what stubs/su was asked. Used by the start and the tests, never in place of
 * the app's own classes.
 */
public final class Phone {
    /** Where stubs/su writes the commands it receives (surefire sets SU_LOG to this file). */
    public static final File SU_LOG = new File(System.getenv().getOrDefault("SU_LOG", "target/su.log"));
    private Phone() {
    }

    /** Lets MediaPlayer play any clip for half a second, as a phone's media stack would. */
    public static void mediaPlays() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Installs an app with the given flags; a launchable one gets a MAIN/LAUNCHER activity. */
    public static PackageInfo installApp(Context context, String packageName, String label, int flags, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
        return info;
    }

    /** The commands su has received so far, one a line. */
    public static List<String> suCommands() {
        try {
            return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearSuLog() {
        SU_LOG.delete();
        denyRoot(false);
    }

    /** Makes stubs/su refuse root, as a phone's su does when the user denies it. */
    public static void denyRoot(boolean deny) {
        File marker = new File(System.getenv().getOrDefault("SU_DENY", "target/su.deny"));
        try {
            if (deny) {
                marker.createNewFile();
            } else {
                marker.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and lets background tasks work until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
