package com.mivorio.dev137436.app217442;

import android.net.Uri;

/**
 * Tells the web page's links apart and writes them for the user to read.
 */
public class UriChecks {

    /** True for a link of the app's own scheme, mivorio:. */
    public static boolean isAppUri(Uri uri) {
        // The match is case-sensitive, so a link written MIVORIO: is not treated as the app's own.
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display URL shortened to what the user needs: without http:// or https:// and a closing slash. */
    public static String formatDisplayUrl(String url) {
        String shown = url.replaceFirst("^(?i)https?://", "");
        // Only one closing slash is removed, so "a.com//" becomes "a.com/".
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** A phone link in the form the dialer takes, tel:NUMBER, also when the page wrote tel://NUMBER. */
    public static Uri normalizeTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.fromParts("tel", number.startsWith("//") ? number.substring(2) : number, null);
    }

    /** True for the links the web page shows itself: the pages shipped with the app and about: pages. */
    public static boolean shouldLoadInWebView(Uri uri) {
        if ("about".equals(uri.getScheme())) {
            return true;
        }
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }
}
