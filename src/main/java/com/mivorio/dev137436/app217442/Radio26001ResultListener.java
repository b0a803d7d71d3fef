package com.mivorio.dev137436.app217442;

/**
 * Forwards metadata results to the owning screen and keeps on it the stream's URI when its status
 * page is missing or bad.
 */
final class Radio26001ResultListener implements MetadataFetchTask.ResultListener {
    final Radio26001 radio;
    final AudioItem item;

    Radio26001ResultListener(Radio26001 radio, AudioItem item) {
        this.radio=radio;
        this.item= item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            // BAD_PAGE and NO_PAGE both store the stream's URI; every other code is ignored.
            case MetadataFetchTask.BAD_PAGE:
            case MetadataFetchTask.NO_PAGE:
                this.radio.lastBadHtml = uri;
            default:
        }
    }
}
