/*
 * Passes the result of a metadata fetch for one AudioItem back to its Audio391183 owner. Loaded
 * metadata goes to showTrackInfo with the item, and some error statuses record the address on the
 * owner.
 */
package com.BrimeVik.LDSHymns;

final class Audio391183FetchListener implements MetadataFetchTask.FetchListener {
    final AudioItem item;
    final Audio391183 owner;

    Audio391183FetchListener(final Audio391183 owner, final AudioItem item)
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
        // Only statuses -3 and -1 store the URL in the owner's lastFailedUrl; all other statuses
        // leave it unchanged.
        if (status == -3
            || status == -1)
        {
            this.owner.lastFailedUrl = url;
        }
    }
}
