/*
 * Receives the result of one metadata fetch and hands it to the Radio26003 instance given at
 * construction. Track info is shown for the captured item, and some failures record the stream's
 * URI on the radio.
 */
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
        // Shows the info against the item captured when this listener was made.
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Keeps the stream's URI only for BAD_PAGE and NO_PAGE; NOT_REACHED and any other code
        // are ignored.
        switch (code) {
        case MetadataFetchTask.BAD_PAGE:
            this.radio.lastBadHtml = uri;
            return;
        case MetadataFetchTask.NOT_REACHED:
        default:
            return;
        case MetadataFetchTask.NO_PAGE:
            this.radio.lastBadHtml = uri;
            return;
        }
    }
}
