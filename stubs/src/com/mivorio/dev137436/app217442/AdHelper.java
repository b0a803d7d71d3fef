// Ad stand-in for the ad service the pages call, written for this build: it shows no ad and lets the
// pages run.
package com.mivorio.dev137436.app217442;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout (which may be null); shows none. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
    }

    /** Would restart the time between interstitial ads; there are none. */
    public static void resetInterstitialTimer() {
    }
}
