package com.BrimeVik.LDSHymns;

final class TrackInfoFetchListener implements MetadataFetchTask.FetchListener {
    final Podcast34464 podcast;
    final AudioItem item;

    TrackInfoFetchListener(Podcast34464 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        this.podcast.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch(code) {
        // Codes -3 and -1 store the url and then fall through. Code -2 and any other code do
        // nothing.
        case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
        case MetadataFetchTask.ERROR_NO_PAGE:
            this.podcast.lastFailedUrl = url;
        case MetadataFetchTask.ERROR_NO_CONNECTION:
        default:
        }
    }
}
