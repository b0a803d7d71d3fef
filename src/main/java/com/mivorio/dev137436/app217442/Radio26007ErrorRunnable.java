/*
 * Runnable that dismisses the getting-track-info dialog on radio and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26007ErrorRunnable implements Runnable {
    final Radio26007 radio;

    Radio26007ErrorRunnable(Radio26007 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio26007.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
