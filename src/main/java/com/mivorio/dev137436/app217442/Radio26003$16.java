package com.mivorio.dev137436.app217442;

final class Radio26003$16 implements TrackInfoCallback {
    final Radio26003 this$0;
    final AudioItem val$item;

    Radio26003$16(Radio26003 _this, AudioItem audioitem) {
        this.this$0 = _this;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track info dialog (2) is filled in and shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info clears artist, album and year to empty strings so old values do not stay on
        // screen.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
