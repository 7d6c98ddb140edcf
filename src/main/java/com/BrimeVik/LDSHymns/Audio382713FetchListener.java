/*
 * Forwards the outcome of a stream metadata fetch for one AudioItem to its Audio382713 owner.
 * Loaded metadata is shown together with the item given at construction, and certain errors leave
 * the failed address on the owner.
 */
package com.BrimeVik.LDSHymns;

final class Audio382713FetchListener implements MetadataFetchTask.FetchListener
{
    final Audio382713 owner;
    final AudioItem item;

    Audio382713FetchListener(Audio382713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        	// Only errors -3 and -1 keep the stream's address in lastFailedUrl. Other errors are
        	// ignored.
        	if((error == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE) || (error == MetadataFetchTask.ERROR_NO_PAGE))
        	{
        		owner.lastFailedUrl = url;
        	}

    }
}
