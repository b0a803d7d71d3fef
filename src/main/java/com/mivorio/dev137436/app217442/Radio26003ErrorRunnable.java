/*
 * Closes a Radio26003 page's track-info wait dialog and tells the user, in a long toast, that the
 * track's info could not be got.
 */
package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26003ErrorRunnable implements Runnable {
    final Radio26003 radio;

    Radio26003ErrorRunnable(Radio26003 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio26003.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
