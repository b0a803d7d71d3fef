// Stand-in for the obfuscated name android.support.v4.view.g (a MenuItemCompat-style helper): only the
// members this app calls, written for this build. It relies on the refresh menu item carrying its
// progress view as its action layout (android:actionLayout, shown with collapseActionView), so that
// expanding the action view shows the spinner and collapsing it shows the plain item again.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Stops the refresh spinner. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the refresh spinner. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
