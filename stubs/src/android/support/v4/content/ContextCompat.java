// Stand-in for the support library's ContextCompat: only the members this app calls, written for this build.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the library, there is no startService fallback below API 26.
        context.startForegroundService(intent);
    }
}
