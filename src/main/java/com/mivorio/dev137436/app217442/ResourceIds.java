package com.mivorio.dev137436.app217442;

/**
 * Resource ids that the layouts read under their own names.
 */
public final class ResourceIds {

    public static final class StyleAttrs {
        /** Index 0 is the inset scrim drawable (attr insetForeground). */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
