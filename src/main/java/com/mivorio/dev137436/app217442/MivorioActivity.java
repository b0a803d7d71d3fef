package com.mivorio.dev137436.app217442;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout, the action bar with its title and the Up button that
 * leads back to the launcher named by the page's parent classes.
 */
public abstract class MivorioActivity extends Activity {

    /** Tells whether a page's parent can be opened. */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when one of the page's parent classes is an activity of this app.
         * The style names the navigation style the page is built for.
         */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            // The style is not consulted; only whether a parent resolves.
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Names are tried in order. The first one that is a class and resolves to an activity
            // of this app wins.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // A class that exists but is not a declared activity is skipped like a missing
                    // one.
                    if (new Intent(activity, parent).resolveActivity(activity.getPackageManager()) != null) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this build: try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // The Up arrow shows only when the toolbar is on and a parent can be reached. getActionBar
        // is null under a theme without an action bar.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the page's layout. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the page's menu; the flag asks for the base's own items, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // Returning true shows the menu, even with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both checks must pass: the page allows Up and a parent class resolves. Otherwise the
        // platform's handling runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP returns to a parent already in the stack instead of
                // stacking a new copy. This page then finishes.
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the page may load its ads. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /** What the page keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public String[] getParentClassNamesArray() {
        // No parents by default, so findParent finds none.
        return new String[0];
    }

    protected boolean isParentReachable() {
        // Off by default. A page must override this for the Up button to show or to work.
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
