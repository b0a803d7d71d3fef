package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26003ErrorRunnable implements Runnable {
    final Radio26003 radio;

    Radio26003ErrorRunnable(Radio26003 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast, since the duration argument 1 equals
        // Toast.LENGTH_LONG.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
