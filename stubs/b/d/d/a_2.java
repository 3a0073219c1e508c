/*
 * Stand-in for the shrunk support library's activity helper: hands the permission calls on to
 * the framework Activity.
 */
package b.d.d;

import android.app.Activity;

public class a_2 {

    /** Whether to explain the request before asking again. */
    public static boolean i(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void h(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
