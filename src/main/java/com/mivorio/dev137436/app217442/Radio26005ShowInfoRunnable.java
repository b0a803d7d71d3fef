/*
 * Runnable that opens the track-info dialog using only the item's own title and description. It
 * first closes the progress dialog and clears the pending task and item. It also empties the
 * artist, album, year and shoutcast fields and resets scrolling to the top, so nothing from an
 * earlier lookup carries over.
 */
package com.mivorio.dev137436.app217442;

final class Radio26005ShowInfoRunnable
    implements Runnable
{
    final Radio26005 radio;
    final AudioItem item;

    Radio26005ShowInfoRunnable( Radio26005 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( Radio26005.DIALOG_GETTING_TRACK_INFO );
        radio.currentInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog( Radio26005.DIALOG_TRACK_INFO );
    }
}
