/*
 * Passes a Shoutcast metadata result to Radio26002.showTrackInfo for its item; for BAD_PAGE or
 * NO_PAGE errors it records the failing uri in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev137436.app217442;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	private final Radio26002 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio26002 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String uri, int code) {
		switch (code) {
			case MetadataFetchTask.BAD_PAGE:
			case MetadataFetchTask.NO_PAGE:
				radio.lastBadHtml = uri;
				break;
		}
	}
}
