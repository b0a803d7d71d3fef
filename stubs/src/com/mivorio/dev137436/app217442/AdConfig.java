// Ad stand-in: the ad service's placement kinds, written for this build. No ad is shown.
package com.mivorio.dev137436.app217442;

public final class AdConfig {

    private AdConfig() {
    }

    /** Where an ad is placed. */
    public enum Placement {
        CONTENT
    }
}
