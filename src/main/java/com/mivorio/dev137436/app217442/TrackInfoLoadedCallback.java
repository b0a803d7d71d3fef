/*
 * Fills Radio26004's track-info fields from a finished lookup and swaps the progress dialog for
 * the track-info dialog. Title and description always come from the item, and a null result leaves
 * artist, album and year empty.
 */
package com.mivorio.dev137436.app217442;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	TrackInfoLoadedCallback(Radio26004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(Radio26004.DIALOG_GETTING_TRACK_INFO);
		radio.clearLookupState();
		radio.trackInfoTitle = item.title;
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} 
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on both paths, so no stream text from an earlier display remains in the dialog.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.callRemoveTrackInfoDialog();
	    radio.showingTrackInfo = true;
	    radio.callUpdateTrackInfo();
		radio.showDialog(Radio26004.DIALOG_TRACK_INFO);
	}

	private final Radio26004 radio;
	private final AudioItem item;
}
