/*
 * Runnable that removes dialog 3 on the given activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev137436.app217442;

import android.widget.Toast;

final class Radio53479ErrorRunnable implements Runnable {
	final Radio53479 activity;
	Radio53479ErrorRunnable(Radio53479 parent) {
		activity = parent; 
	}

	@Override
	public final void run() {
		activity.removeDialog(3);	// getting track info dialog

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
