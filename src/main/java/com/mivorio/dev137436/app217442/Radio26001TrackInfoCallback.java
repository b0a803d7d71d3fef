/*
 * Handles a finished track lookup for one item. It removes DIALOG_GETTING_TRACK_INFO, clears the
 * screen's infoTask and pendingItem, and takes the title and description from the item and the
 * artist, album and year from the result. It then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev137436.app217442;

final class Radio26001TrackInfoCallback implements TrackInfoCallback {
    final Radio26001 radio;
    final AudioItem item;

    Radio26001TrackInfoCallback(Radio26001 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(Radio26001.DIALOG_GETTING_TRACK_INFO);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll position is reset to 0 before each display.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio26001.DIALOG_TRACK_INFO);
    }
}
