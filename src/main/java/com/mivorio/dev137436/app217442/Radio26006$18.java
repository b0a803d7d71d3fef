package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26006$18 implements Runnable {
    final Radio26006 radio;

    Radio26006$18(Radio26006 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        {
            // Dialog 3 is closed before the toast reports the lookup failure.
            radio.removeDialog(3);
        }
        {
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
