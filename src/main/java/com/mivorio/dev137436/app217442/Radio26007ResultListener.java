package com.mivorio.dev137436.app217442;

/**
 * Receives the result of a metadata fetch for one audio item.
 */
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
    public final void onError(String html, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the stream's URI. All other error codes are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
