package com.mivorio.dev137436.app217442;

/**
 * Shows dialog 2 with only the item's title and description, clearing every looked-up field.
 */
final class ResetTrackInfoRunnable
	implements Runnable
{

	ResetTrackInfoRunnable(Radio26004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio26004.DIALOG_GETTING_TRACK_INFO);
	    radio.clearLookupState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.callRemoveTrackInfoDialog();
		radio.showingTrackInfo = true;
	    // As in TrackInfoLoadedCallback, the fields and the flag are set before this update, so it
	    // shows the cleared values.
	    radio.callUpdateTrackInfo();
		radio.showDialog(Radio26004.DIALOG_TRACK_INFO);
	}

	private final Radio26004 radio;
	private final AudioItem item;
}
