/*
 * Runnable that removes dialog 3 from the screen and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26000ErrorRunnable implements Runnable {
    final Radio26000 radio;

    Radio26000ErrorRunnable(Radio26000 radio) {
        this.radio=radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
