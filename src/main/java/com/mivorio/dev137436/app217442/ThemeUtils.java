package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the toolbar's theme, to give the player controls the toolbar's colours. */
public final class ThemeUtils {

    /** The pages' own default control colour. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The style the theme attribute names (e.g. R.attr.toolbar_theme), or 0 when it names none. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through, so resourceId names the final style.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour: the toolbar's title and icons. */
    public static int getPrimaryColor(Context context) {
        // If the theme sets no primary text colour, DEFAULT_COLOR is returned: white with alpha
        // 0xDF (223 of 255).
        return getColor(context, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The theme's secondary text colour, which tints the toolbar's controls, or the fallback. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // The fallback is returned when the theme does not set the attribute.
            return values.getColor(0, fallback);
        } finally {
            // recycle runs in finally, so the array is released even when getColor throws.
            values.recycle();
        }
    }
}
