package com.mivorio.dev137436.app217442;

final class Radio26000$16 implements InfoCallback {
    final Radio26000 radio;
    final AudioItem item;

    Radio26000$16(Radio26000 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void onInfoReceived(TrackInfo result) {
        this.radio.removeDialog(3);
        Radio26000.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever the result holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio26000.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio26000.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
