package com.mivorio.dev137436.app217442;

/**
 * Forwards metadata fetch results for one item to the radio screen.
 */
final class Radio26005ResultListener implements MetadataFetchTask.ResultListener
{
    final Radio26005 radio;
    final AudioItem item;

    Radio26005ResultListener( Radio26005 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult( ShoutcastInfo info )
    {
        radio.showTrackInfo( item, info );
    }

    @Override
    public final void onError( String badHtml, int error )
    {
        // Only error codes -3 and -1 keep the stream's URI. Other errors leave lastBadHtml
        // unchanged.
        if( error == -3 || error == -1 )
            radio.lastBadHtml = badHtml;
    }
}
