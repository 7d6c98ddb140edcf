/*
 * Passes the outcome of a metadata fetch for one AudioItem to its owner. Loaded metadata goes to
 * showTrackInfo together with the item, and some errors record the URL that failed.
 */
package com.BrimeVik.LDSHymns;

final class TrackListener implements MetadataFetchTask.FetchListener {
    final AudioItem item;
    final Audio385760 owner;

    TrackListener(final Audio385760 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata data)
    {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(final String url, final int status)
    {
        // Only statuses -3 and -1 record the URL in the owner's lastFailedUrl; every other status is
        // ignored.
        if (status == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE
            || status == MetadataFetchTask.ERROR_NO_PAGE)
        {
            // lastFailedUrl holds only the most recent such URL; each new one overwrites the last.
            this.owner.lastFailedUrl = url;
        }
    }
}
