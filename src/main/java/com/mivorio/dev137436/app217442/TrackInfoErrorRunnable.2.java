package com.mivorio.dev137436.app217442;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be fetched.
 */
final class TrackInfoErrorRunnable
	implements Runnable
{

	TrackInfoErrorRunnable(Radio26004 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio26004 radio;
}
