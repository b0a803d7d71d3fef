/*
 * Runnable that removes DIALOG_GETTING_TRACK_INFO, clears the screen's infoTask and pendingItem,
 * and resets the scroll position to 0.
 */
package com.mivorio.dev137436.app217442;

final class Radio26003ShowInfoRunnable implements Runnable {
    final Radio26003 radio;
    final AudioItem item;

    Radio26003ShowInfoRunnable(Radio26003 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio26003.DIALOG_GETTING_TRACK_INFO);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoScrollY = 0;
        // Only the item's title and description are filled. Artist, album, year and stream text
        // are set to empty strings before DIALOG_TRACK_INFO is shown.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio26003.DIALOG_TRACK_INFO);
    }
}
