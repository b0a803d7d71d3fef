package com.mivorio.dev137436.app217442;

final class Radio53479ResultListener implements MetadataFetchTask.ResultListener {
	final Radio53479 activity;
	final AudioItem item;
	Radio53479ResultListener(Radio53479 parent, AudioItem item) {
		activity = parent; 
		this.item = item; 
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int errorReason) {
		// Only error reasons -3 and -1 keep the stream's URI; other reasons leave lastBadHtml
		// unchanged.
		if ((errorReason == -3) || (errorReason == -1))
			activity.lastBadHtml = html;
	}
}
