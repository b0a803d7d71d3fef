package com.mivorio.dev137436.app217442;

final class Radio26003$15 implements MetadataFetchTask.ResultListener {
    final Radio26003 this$0;
    final AudioItem val$item;

    Radio26003$15(Radio26003 _this, AudioItem audioitem) {
        this.this$0 = _this;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Keeps the raw HTML only for codes -3 and -1; -2 and any other code are ignored.
        switch (error) {
        case -3:
            this.this$0.lastBadHtml = html;
            return;
        case -2:
        default:
            return;
        case -1:
            this.this$0.lastBadHtml = html;
            return;
        }
    }
}
