package com.mivorio.dev137436.app217442;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be fetched. Serves the pages
 * Radio26002 and Radio26004.
 */
final class TrackInfoErrorRunnable implements Runnable {

	private final MivorioActivity radio;

	TrackInfoErrorRunnable(MivorioActivity radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		// dismiss the please-wait dialog
		radio.removeDialog(3);
		// Shown with the radio as the context, so this must run on the UI thread while that
		// activity exists.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
