package com.mivorio.dev137436.app217442;

final class Radio26006$16 implements TrackInfoCallback {
    final Radio26006 radio;
    final AudioItem item;

    Radio26006$16(Radio26006 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        {
            // Closes dialog 3 before dialog 2 is filled and shown.
            radio.removeDialog(3);
        }
        {
            Radio26006.clearLookupState(radio);
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            Radio26006.updateTrackInfoFields(radio);

            radio.showingTrackInfo = true;

            Radio26006.prepareInfoDialog(radio);
        }
        radio.showDialog(2);
    }
}
