/*
 * Callback that closes the progress dialog, clears the pending task and item, fills the track-info
 * fields and opens the track-info dialog. Title and description come from the stored item. Artist,
 * album and year come from the TrackInfo.
 */
package com.mivorio.dev137436.app217442;

final class Radio26005TrackInfoCallback
    implements TrackInfoCallback
{
    final Radio26005 radio;
    final AudioItem item;

    Radio26005TrackInfoCallback( Radio26005 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info )
    {
        radio.removeDialog( Radio26005.DIALOG_GETTING_TRACK_INFO );
        radio.currentInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year as empty strings
        // rather than leftovers from an earlier lookup.
        if( info != null )
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio26005.DIALOG_TRACK_INFO);
    }
}
