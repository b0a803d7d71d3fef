/*
 * Fills the Radio26002 track-info fields from a lookup result, with blank artist, album and year
 * when info is null, then replaces the please-wait dialog (3) with the track-info dialog (2).
 */
package com.mivorio.dev137436.app217442;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	private final Radio26002 radio;
	private final AudioItem item;

	TrackInfoDialogCallback(Radio26002 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// dialog 3: please-wait, dialog 2: track info
		radio.removeDialog(3);
		radio.clearLookupState();
		radio.trackInfoTitle = item.title;
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is blanked because this path receives only a TrackInfo.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoDialog();
		radio.showDialog(2);
	}
}
