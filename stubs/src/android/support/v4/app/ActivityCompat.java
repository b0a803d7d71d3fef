// Stand-in for the support library's ActivityCompat: only the members this app calls, written for this build.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Unlike the library, this has no check for releases below API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
