/*
 * Takes fetched track info for an item, clears the pending fetch, copies the item's title and
 * description plus any artist, album and year onto the activity, and then opens the track info
 * dialog.
 */
package com.mivorio.dev137436.app217442;

final class Radio53479TrackInfoCallback implements TrackInfoCallback {
	final Radio53479 activity;
	final AudioItem item;
	Radio53479TrackInfoCallback(Radio53479 parent, AudioItem item) {
		activity = parent; 
		this.item = item; 
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);	// getting track info dialog
		activity.pendingTask = null;
		activity.pendingTrack = null;

		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is blanked whatever the result, so an earlier value never shows.
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);	// track info dialog
	}
}
