/*
 * Runnable that opens dialog 2 for an item using only the item's title and description, with
 * artist, album, year and stream text set to empty strings.
 */
package com.mivorio.dev137436.app217442;

final class Radio26000ShowInfoRunnable implements Runnable {
    final Radio26000 radio;
    final AudioItem item;

    Radio26000ShowInfoRunnable(Radio26000 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoLookup();
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the track
        // callback calls it after them; showDialog(2) comes last in both.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
