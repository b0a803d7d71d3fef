/*
 * Checks the launcher's last entry, the store link, which picks its link from the device's
 * manufacturer and from whether an installed app takes the link's scheme. installAppFor registers
 * a view activity for one scheme, and openStoreEntry taps the entry and returns the data string of
 * what it started, or null when nothing started.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Lets an app of this device take the links of a scheme. */
    private void installAppFor(String scheme) {
        // One fake store activity per scheme; adding an existing one again does nothing.
        ComponentName store = new ComponentName("store." + scheme, "store." + scheme + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private String openStoreEntry() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // The store entry must be the last item in the list.
        assertEquals(app.getString(R.string.Market150713_title), list.getItemAtPosition(list.getCount() - 1));
        shadowOf(list).performItemClick(list.getCount() - 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    @Test
    public void storeEntryOpensMarketLinkWhenAStoreAppTakesIt() {
        installAppFor("market");
        assertEquals("market://details?id=com.mivorio.dev137436.app217442", openStoreEntry());
    }

    @Test
    public void storeLinkFallsBackToTheWebAndFollowsTheDevicesStore() {
        // With no market app, a web store link is opened.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app217442", openStoreEntry());

        ShadowBuild.setManufacturer("Amazon");
        // On an Amazon device the web fallback is Amazon's, and once an amzn app is installed its
        // own scheme is used instead.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev137436.app217442", openStoreEntry());
        installAppFor("amzn");
        assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app217442", openStoreEntry());

        ShadowBuild.setManufacturer("HUAWEI");
        // On a HUAWEI device nothing opens until an appmarket app is installed; there is no web
        // fallback.
        assertNull(openStoreEntry());
        installAppFor("appmarket");
        assertEquals("appmarket://details?id=com.mivorio.dev137436.app217442", openStoreEntry());
    }
}
