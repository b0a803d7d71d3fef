/*
 * Shows a track-info lookup result for one AudioItem in radio's track-info dialog. The progress
 * dialog is removed and lookup state cleared first; title and description always come from the
 * item, while artist, album and year come from the lookup. Views are refreshed after the fields
 * are set, then the dialog opens.
 */
package com.mivorio.dev137436.app217442;

final class Radio26007TrackInfoCallback implements TrackInfoCallback {
    final Radio26007 radio;
    final AudioItem item;

    Radio26007TrackInfoCallback(Radio26007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(Radio26007.DIALOG_GETTING_TRACK_INFO);
        radio.clearLookupState();
        // A null result is not treated as an error: the dialog still opens, showing only the
        // item's fields.
        if (trackInfo != null) {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
            // Shoutcast is blanked in both branches, clearing any value from an earlier lookup.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
        }
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(Radio26007.DIALOG_TRACK_INFO);
    }
}
