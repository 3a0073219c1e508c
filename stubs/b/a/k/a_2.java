/*
 * Stand-in for the shrunk support library's action bar: hands each call on to the framework
 * ActionBar.
 */
package b.a.k;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the up arrow. */
    public void j(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void h(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void i(float elevation) {
        bar.setElevation(elevation);
    }
}
