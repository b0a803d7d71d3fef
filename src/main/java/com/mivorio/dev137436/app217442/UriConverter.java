package com.mivorio.dev137436.app217442;

import android.net.Uri;

/**
 * Rewrites the web page's links into the form the app that opens them takes.
 */
public class UriConverter {

    /** Keeps the link as written: phone, sms and store links (tel:, sms:, market://details?id=...). */
    static final int AS_WRITTEN = 5432;
    /** Makes a "scheme://rest" link opaque, "scheme:rest", as mail and map apps read it (mailto:, geo:). */
    static final int OPAQUE = 5418;
    /** A video link: opaque like OPAQUE, vnd.youtube:VIDEO_ID. */
    static final int VIDEO = 5383;

    /** The link rewritten as the code asks: AS_WRITTEN, OPAQUE or VIDEO. */
    public static Uri convert(Uri uri, int code) {
        String rest = uri.getEncodedSchemeSpecificPart();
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
