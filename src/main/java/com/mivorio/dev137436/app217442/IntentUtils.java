package com.mivorio.dev137436.app217442;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links in other apps: store links with their web fallbacks.
 */
public class IntentUtils {

    /** True on Amazon's Fire devices, whose store takes amzn:// links. */
    public static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared without case, so "amazon" counts too.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Maps a store sublink such as "details?id=PACKAGE" to the Amazon app id "android?p=PACKAGE";
     * any other kind of sublink gives "".
     */
    public static String getAmazonId(String sublink) {
        String prefix = "details?id=";
        // Example: "details?id=com.x.y" gives "android?p=com.x.y", and "search?q=radio" gives "".
        return sublink.startsWith(prefix) ? "android?p=" + sublink.substring(prefix.length()) : "";
    }

    /** True on devices whose own store stands in for the market app (Huawei's AppGallery). */
    public static boolean isOtherStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The device store's link for an app's sublink, or null when no app on the device takes it. */
    public static String resolveStoreId(Context context, String sublink) {
        // Only app detail links are offered to the device's own store; every other sublink gives
        // null.
        if (!sublink.startsWith("details?")) {
            return null;
        }
        Intent intent = viewIntent("appmarket://" + sublink);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent.getDataString() : null;
    }

    /** Opens the primary link, or the fallback when no app takes the primary one. */
    public static void openLink(Context context, String primary, String fallback) {
        Intent intent = viewIntent(primary);
        // The fallback is started without a check. startActivity throws ActivityNotFoundException
        // when no app takes it either.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(fallback);
        }
        context.startActivity(intent);
    }

    private static Intent viewIntent(String link) {
        // NEW_TASK lets the link be opened from a context that is not an activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The intent that hands a link of the given scheme to its app: sms and smsto links are sent to. */
    public static Intent buildIntent(Uri uri, String scheme) {
        boolean sendTo = "sms".equals(scheme) || "smsto".equals(scheme);
        // ACTION_SENDTO opens a message addressed by the link rather than viewing the link.
        return new Intent(sendTo ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a link of the app's own scheme, mivorio://PAGE/PATH: the app's page PAGE, with PATH as the
     * page to show in it (its NAVIGATION_PAGE). False when the app has no such page.
     */
    public static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        String path = uri.getEncodedPath();
        if (path != null && !path.isEmpty()) {
            intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", path);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A host that names no activity of the app ends here, with false, rather than in a
            // crash.
            return false;
        }
    }

    /** Opens a link in the app that takes it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(viewIntent(url));
    }
}
