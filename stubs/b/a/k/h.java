/*
 * Stand-in for the shrunk support library's activity base class (no registry serves it under
 * this name): a plain framework Activity whose o() hands back the window's action bar.
 */
package b.a.k;

import android.app.ActionBar;
import android.app.Activity;

public class h extends Activity {

    /** The action bar, or null when the theme has none. */
    public a_2 o() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }
}
