/*
 * Holds file-size, memory-size and root helpers plus a sliding padding effect. The static helpers
 * walk a file tree recursively, either summing file lengths or deleting children before their
 * folder. The size helpers turn byte counts into 1024-based unit strings. startEffect must run
 * before the posted Runnable, because it stores the context and the GetPreferences object that the
 * Runnable reads. The Runnable then reposts itself through startEffect until the padding passes
 * 161 dp. Root is checked by launching su and testing the exit code of an exit 0 command.
 */
package brareBex;

import activity.CacheFragment;
import activity.ListFragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class FileIO {

    GetPreferences gp;
    List<PackageInfo> PackList;
    int offset = 0;
    boolean started = false;
    Context ctx;

    Handler handler = new Handler();
    /**
     * Each tick shifts both usage views right by 15 px and stops once offset reaches dpToPx(161).
     * With an xdpi of 320 the limit is 322 px, which is passed on the 22nd tick at 330 px, since
     * 21 ticks give only 315.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            offset += 15;
            if (CacheFragment.usage != null) {
                CacheFragment.usage.setPaddingRelative(offset, 0, 0, 0);
            }
            if (activity.ListFragment.usage != null) {
                ListFragment.usage.setPaddingRelative(offset, 0, 0, 0);
            }

            if (offset >= gp.dpToPx(121 + 40)) {
                started = false;
                handler.removeCallbacks(runnable);
            }
            // Reposting goes through startEffect, which builds a new GetPreferences and posts
            // again with a 1 ms delay.
            if (started)
                startEffect(ctx);

        }
    };

    public static void DeleteRecursive(File fileOrDirectory) {

        // listFiles gives null for a folder that cannot be read, which then keeps its contents.
        File[] children = fileOrDirectory.listFiles();
        // Children are deleted first because File.delete removes a folder only when it is empty.
        if (fileOrDirectory.isDirectory() & children != null) {
            for (File child : children) {
                DeleteRecursive(child);
            }
        }

        fileOrDirectory.delete();

    }

    /**
     * A plain file returns its own length, while a folder returns only the sum of what lies
     * beneath it.
     */
    public static long getFolderSize(File f) {

        long size = 0;
        // A folder that cannot be read counts as empty.
        File[] files = f.listFiles();
        if (f.isDirectory()) {
            for (File file : files == null ? new File[0] : files) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    public File getDirs(PackageInfo p) {

        // Builds the path of the package's cache folder under the external storage root; the
        // folder need not exist.
        return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + p.packageName + "/cache");
    }

    public long getRamLong(Debug.MemoryInfo[] ram) {

        long mem = 0;
        // Each pass overwrites mem, so only the last entry's total PSS is kept. PSS is in
        // kilobytes, hence the multiply by 1024. An empty array gives 0.
        for (Debug.MemoryInfo pidMemoryInfo : ram) {
            mem = pidMemoryInfo.getTotalPss();
        }

        return 1024L * mem;
    }

    /**
     * Gives the same value as getRamLong, formatted by getRamSize.
     */
    public String getRam(Debug.MemoryInfo[] ram) {
        long mem = 0;
        for (Debug.MemoryInfo pidMemoryInfo : ram) {
            mem = pidMemoryInfo.getTotalPss();
        }

        return getRamSize(1024L * mem);
    }

    public String getRamSize(long size) {
        String s;

        // Zero and negative sizes print as 0 with no unit.
        if (size <= 0) s = "0";
        else {
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // digitGroups is the floor of the base-1024 log. 1,572,864 bytes gives 2.06, so 2, and
            // the text becomes 1.5 MB.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            s = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        return s;
    }

    public String getDigitGroup(long size) {
        String s;

        if (size <= 0) s = "";
        else {
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            // Picks the same unit as getRamSize but without the number; sizes of 0 or less give an
            // empty string.
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            s = units[digitGroups];
        }

        return s;
    }

    public static int byteToMega(long byt) {

        long mega = 1048576L;
        // Counts whole mebibytes, truncated: 3,000,000 bytes gives 2.
        return (int) (byt / mega);
    }

    public boolean checkRootAccess() {

        return isRootAvailable();

    }

    public static boolean isRootAvailable() {

        boolean rooted = true;
        Process p = null;


        try {

            // A failure to start su, write to it or wait for it, or a non-zero exit code, marks
            // the device as not rooted. The finally block destroys the process in every case.
            p = Runtime.getRuntime().exec(new String[]{"su"});
            writeCommandToConsole(p, "exit 0", true);
            int result = p.waitFor();
            if (result != 0) {
                throw new Exception("Root check result with exit command " + result);
            }
        } catch (IOException e) {
            rooted = false;
        } catch (Exception e) {
            rooted = false;
        } finally {
            if (p != null)
                p.destroy();
        }

            return rooted;

    }

    /**
     * Writes one line to the process, then does one read each from stderr and stdout, of at most
     * 1024 bytes. The returned text is the whole buffer, including unused zero bytes.
     */
    private static String writeCommandToConsole(Process proc, String command, boolean ignoreError) throws Exception {

        byte[] tmpArray = new byte[1024];
        proc.getOutputStream().write((command + "\n").getBytes());
        proc.getOutputStream().flush();


        // available() reports only bytes already buffered, so output that arrives later is not
        // read here.
        if (proc.getErrorStream().available() > 0) {
            int bytesRead = proc.getErrorStream().read(tmpArray);
            if (bytesRead > 1) {
                if (!ignoreError) {
                    throw  new Exception(new String(tmpArray, 0, bytesRead));
                }
            }
        }

        if (proc.getInputStream().available() > 0) {
            proc.getInputStream().read(tmpArray);
        }

        return new String(tmpArray);
    }

    public void startEffect(Context context) {

        // Stores the context for the Runnable's later reposts, and makes the usage views visible
        // before the first tick.
        ctx = context;
        gp = new GetPreferences();
        started = true;
        gp.createPref(context);
        if (CacheFragment.usage != null) {
        CacheFragment.usage.setVisibility(View.VISIBLE);
        }
        if (activity.ListFragment.usage != null) {
            ListFragment.usage.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(runnable, 1);
    }
}
