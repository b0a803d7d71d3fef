package com.mivorio.dev137436.app217442;

import android.net.Uri;

/**
 * Rewrites the web page's links into the form the app that opens them takes.
 */
public class UriConverter {

    /** Keeps the link as written: phone, sms and store links (tel:, sms:, market://details?id=...). */
    static final int AS_WRITTEN = 5432;

    /**
     * The link rewritten as the code asks: AS_WRITTEN keeps it; the other codes, 5418 for mail and
     * map links (mailto:, geo:) and 5383 for video links (vnd.youtube:VIDEO_ID), make a
     * "scheme://rest" link opaque, "scheme:rest", as those apps read it.
     */
    public static Uri convert(Uri uri, int code) {
        String rest = uri.getEncodedSchemeSpecificPart();
        // A link with no "//" after its scheme, such as geo:0,0 or tel:555-0100, is already opaque
        // and goes back unchanged whatever the code.
        if (code == AS_WRITTEN || !rest.startsWith("//")) {
            return uri;
        }
        return Uri.parse(uri.getScheme() + ":" + rest.substring(2));
    }

    /** The link as an outside app takes it: intent filters match schemes case-sensitively, so in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
