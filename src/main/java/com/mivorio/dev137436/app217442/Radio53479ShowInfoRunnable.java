/*
 * Opens the track info dialog for an item using only its own title and description, first clearing
 * the pending fetch and the scroll position.
 */
package com.mivorio.dev137436.app217442;

final class Radio53479ShowInfoRunnable implements Runnable {
	final Radio53479 activity;
	final AudioItem item;
	Radio53479ShowInfoRunnable(Radio53479 parent, AudioItem item) {
		activity = parent; 
		this.item = item; 
	}

	@Override
	public final void run() {
		activity.removeDialog(3);	// getting track info dialog
		activity.pendingTask = null;
		activity.pendingTrack = null;
		activity.trackInfoScrollY = 0;

		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast fields are blanked so that values from a track shown
		// earlier don't carry over into this dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		activity.showDialog(2);	// track info dialog
	}
}
