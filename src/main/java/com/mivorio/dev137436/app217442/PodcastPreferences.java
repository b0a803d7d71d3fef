package com.mivorio.dev137436.app217442;

import android.content.Context;

/** The user's playback choices. */
public final class PodcastPreferences {

    /**
     * Only static methods, so the private constructor prevents instances.
     */
    private PodcastPreferences() {
    }

    /** The app offers no other source than streaming, so there is nothing to choose. */
    public static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.STREAM;
    }
}
