package com.mivorio.dev137436.app217442;

final class Radio26006$15 implements MetadataFetchTask.ResultListener {
    final Radio26006 radio;
    final AudioItem item;

    Radio26006$15(Radio26006 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Radio26006.handleResult(radio, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        final int code;
        code = errorCode;

        switch (code) {
            // Only codes -3 and -1 keep the stream's URI on the activity; other failures are
            // ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
