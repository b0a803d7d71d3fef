/*
 * Passes MetadataFetchTask outcomes to Radio26005. A result goes, together with the item stored
 * here, to showTrackInfo. An error never shows anything to the user and can only record the URI,
 * as onError describes.
 */
package com.mivorio.dev137436.app217442;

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
    public final void onError( String uri, int code )
    {
        // Only BAD_PAGE and NO_PAGE keep the stream's URI. Other errors leave lastBadHtml
        // unchanged.
        if( code == MetadataFetchTask.BAD_PAGE || code == MetadataFetchTask.NO_PAGE )
            radio.lastBadHtml = uri;
    }
}
