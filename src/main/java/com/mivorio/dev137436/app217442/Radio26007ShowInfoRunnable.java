/*
 * Runnable that closes the getting-track-info dialog, clears the lookup state and opens the
 * track-info dialog with only the item's own title and description. It fills the fields the same
 * way as the null branch of Radio26007TrackInfoCallback.
 */
package com.mivorio.dev137436.app217442;

final class Radio26007ShowInfoRunnable implements Runnable {
    final Radio26007 radio;
    final AudioItem item;

    Radio26007ShowInfoRunnable(Radio26007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio26007.DIALOG_GETTING_TRACK_INFO);
        radio.clearLookupState();
        // Here the views are refreshed before the fields are filled, unlike in
        // Radio26007TrackInfoCallback.
        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;
        // Empty strings overwrite any values left from an earlier lookup.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio26007.DIALOG_TRACK_INFO);
    }
}
