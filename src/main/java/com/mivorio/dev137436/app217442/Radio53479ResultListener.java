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
		// On success, the fetched info and the item bound at construction go to the activity
		// together.
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String uri, int code) {
		// Only BAD_PAGE and NO_PAGE keep the stream's URI; other codes leave lastBadHtml
		// unchanged.
		if ((code == MetadataFetchTask.BAD_PAGE) || (code == MetadataFetchTask.NO_PAGE))
			activity.lastBadHtml = uri;
	}
}
