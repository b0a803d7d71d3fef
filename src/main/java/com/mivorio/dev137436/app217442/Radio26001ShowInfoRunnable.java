/*
 * When run, this closes the radio's getting-track-info dialog, clears its pending lookup fields,
 * and fills the track-info fields with only the item's title and description, leaving artist,
 * album, year and stream status empty. It then opens the track-info dialog scrolled to the top.
 */
package com.mivorio.dev137436.app217442;

final class Radio26001ShowInfoRunnable implements Runnable {
    final Radio26001 radio;
    final AudioItem item;

    Radio26001ShowInfoRunnable(Radio26001 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio26001.DIALOG_GETTING_TRACK_INFO);
        this.radio.infoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio26001.DIALOG_TRACK_INFO);
    }
}
