/*
 * Hands the result of one item's track-info lookup to its Radio26003 page. It closes the wait
 * dialog, drops the page's infoTask and pendingItem, and fills the page's track-info fields from
 * the item and the result. It then opens the track-info dialog scrolled to the top.
 */
package com.mivorio.dev137436.app217442;

final class Radio26003TrackInfoCallback implements TrackInfoCallback {
    final Radio26003 radio;
    final AudioItem item;

    Radio26003TrackInfoCallback(Radio26003 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(Radio26003.DIALOG_GETTING_TRACK_INFO);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are set empty rather than
        // keeping an earlier lookup's values.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(Radio26003.DIALOG_TRACK_INFO);
    }
}
