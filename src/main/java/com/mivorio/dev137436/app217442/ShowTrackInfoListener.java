package com.mivorio.dev137436.app217442;

/**
 * Passes metadata results for one audio item to the screen that requested them.
 */
final class ShowTrackInfoListener
	implements MetadataFetchTask.ResultListener
{

	ShowTrackInfoListener(Radio26004 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		Radio26004.callShowShoutcastInfo(radio, item, shoutcastinfo);
	}

	@Override
	public final void onError(String s1, int i)
	{
		// Only error codes -3 and -1 keep the stream's URI they came with, as lastBadHtml. Every
		// other code is ignored.
		switch(i)
		{
		
		default:
			return;
		
		case -3: 
		case -1: 
			radio.lastBadHtml = s1 ;
			break;
		}
	}

	private final Radio26004 radio;
	private final AudioItem item;
}
