/*
 * Receives the outcome of a metadata fetch for one AudioItem: a result goes to radio.showTrackInfo
 * together with the item, while an error only records a URI on radio.
 */
package com.mivorio.dev137436.app217442;

final class Radio26007ResultListener implements MetadataFetchTask.ResultListener {
    final Radio26007 radio;
    final AudioItem item;

    Radio26007ResultListener(Radio26007 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            // Only BAD_PAGE and NO_PAGE keep the stream's URI. All other error codes are ignored.
            case MetadataFetchTask.BAD_PAGE:
            case MetadataFetchTask.NO_PAGE:
                // The field is overwritten on each such error, so it holds only the most recent
                // failing URI.
                radio.lastBadHtml = uri;
                break;
        }
    }
}
