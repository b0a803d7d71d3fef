// Stand-in for the obfuscated name android.support.v4.view.r (a ViewCompat-style helper): only the
// member this app calls, written for this build.
package android.support.v4.view;

import android.view.View;

public final class r {

    private r() {
    }

    /** postInvalidateOnAnimation(View). */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
