/*
 * Runnable that closes the getting-track-info dialog on the given Radio26005 and shows a long
 * toast saying track info could not be fetched.
 */
package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio26005ErrorRunnable
    implements Runnable
{
    final Radio26005 radio;

    Radio26005ErrorRunnable( Radio26005 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( Radio26005.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
