package com.mivorio.dev137436.app217442;

final class Radio26003ResultListener implements MetadataFetchTask.ResultListener {
    final Radio26003 radio;
    final AudioItem item;

    Radio26003ResultListener(Radio26003 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Keeps the raw HTML only for codes -3 and -1; -2 and any other code are ignored.
        switch (error) {
        case -3:
            this.radio.lastBadHtml = html;
            return;
        case -2:
        default:
            return;
        case -1:
            this.radio.lastBadHtml = html;
            return;
        }
    }
}
