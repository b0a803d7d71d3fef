package com.mivorio.dev137436.app217442;

import android.content.Context;

/**
 * Facts about the app that its pages read.
 */
public class AppInfo {

    /** The app's theme, as the manifest sets it. */
    public static int getThemeId(Context context) {
        // 0 when the manifest gives the theme inline or not at all, rather than as a style
        // resource.
        return context.getApplicationInfo().theme;
    }

    /** The string resource of the app's name, as the manifest labels it. */
    public static int getAppNameResId(Context context) {
        // 0 when the manifest's label is plain text rather than a string resource; getAppName
        // cannot take that 0.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name for share texts, from the resource getAppNameResId gave. */
    public static String getAppName(Context context, int nameResId) {
        // nameResId must name a string resource: getString throws Resources.NotFoundException for
        // an id it cannot find, such as 0.
        return context.getString(nameResId);
    }
}
