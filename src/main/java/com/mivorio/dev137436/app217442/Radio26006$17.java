package com.mivorio.dev137436.app217442;

final class Radio26006$17 implements Runnable {
    final Radio26006 radio;
    final AudioItem item;

    Radio26006$17(Radio26006 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        {
            radio.removeDialog(3);
        }
        {
            Radio26006.clearLookupState(radio);
            // The dialog is prepared before the fields are set here, unlike the TrackInfoCallback
            // path, which prepares it after.
            Radio26006.prepareInfoDialog(radio);

            radio.trackInfoTitle = item.title;
            // Only the item's own title and description are shown; all looked-up fields are left
            // empty.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            Radio26006.updateTrackInfoFields(radio);

            radio.showingTrackInfo = true;
        }
        radio.showDialog(2);
    }
}
