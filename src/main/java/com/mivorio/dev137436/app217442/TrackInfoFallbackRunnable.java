package com.mivorio.dev137436.app217442;

final class TrackInfoFallbackRunnable implements Runnable {

	private final Radio26002 radio;
	private final AudioItem item;

	TrackInfoFallbackRunnable(Radio26002 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		// dialog 3: please-wait, dialog 2: track info
		radio.removeDialog(3);
		radio.clearLookupState();
		// Dialog 2 is removed before resetTrackInfoScroll runs below, the reverse of the order
		// in TrackInfoDialogCallback.
		radio.removeTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
