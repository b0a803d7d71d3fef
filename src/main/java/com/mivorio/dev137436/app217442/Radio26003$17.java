package com.mivorio.dev137436.app217442;

final class Radio26003$17 implements Runnable {
    final Radio26003 this$0;
    final AudioItem val$item;

    Radio26003$17(Radio26003 _this, AudioItem audioitem) {
        this.this$0 = _this;
        this.val$item = audioitem;
    }

    /**
     * Shows the track info dialog with just the item title and description, and all other fields
     * empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
