// A small stand-in for the video library's utility class, written for this project.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class agd {

    /** The device's SDK level. */
    public static final int a = Build.VERSION.SDK_INT;

    private agd() {
    }

    /** Returns a user-agent text made of the application name, its version and the Android release. */
    public static String a(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
