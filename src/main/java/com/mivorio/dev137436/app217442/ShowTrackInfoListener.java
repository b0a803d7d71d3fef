package com.mivorio.dev137436.app217442;

/**
 * Passes metadata results for one audio item to the screen that requested them.
 */
final class ShowTrackInfoListener
	implements MetadataFetchTask.ResultListener
{

	ShowTrackInfoListener(Radio26004 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		Radio26004.callShowShoutcastInfo(radio, item, info);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only BAD_PAGE and NO_PAGE keep the stream's URI they came with, as lastBadHtml. Every
		// other code is ignored.
		switch(code)
		{
		
		default:
			return;
		
		case MetadataFetchTask.BAD_PAGE: 
		case MetadataFetchTask.NO_PAGE: 
			radio.lastBadHtml = uri;
			break;
		}
	}

	private final Radio26004 radio;
	private final AudioItem item;
}
