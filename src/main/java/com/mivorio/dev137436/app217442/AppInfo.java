package com.mivorio.dev137436.app217442;

import android.content.Context;

/**
 * Facts about the app that its pages read.
 */
public class AppInfo {

    /** The app's theme, as the manifest sets it. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
