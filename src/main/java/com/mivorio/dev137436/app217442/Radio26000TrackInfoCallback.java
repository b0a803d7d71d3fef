/*
 * Receives the lookup result for one item, removes dialog 3, clears the pending lookup, fills the
 * screen's track-info fields, then prepares and shows dialog 2.
 */
package com.mivorio.dev137436.app217442;

final class Radio26000TrackInfoCallback implements TrackInfoCallback {
    final Radio26000 radio;
    final AudioItem item;

    Radio26000TrackInfoCallback(Radio26000 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings. The
        // stream text is always cleared and the description always comes from the item.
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
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
