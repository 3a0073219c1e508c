/*
 * Stand-in for the shrunk support library's context helper: hands on to the framework Context.
 */
package b.d.e;

import android.content.Context;

public class a_2 {

    /** Permission check: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** A colour resource. */
    public static int b(Context context, int id) {
        return context.getColor(id);
    }
}
