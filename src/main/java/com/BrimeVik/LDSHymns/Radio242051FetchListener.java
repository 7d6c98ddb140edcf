package com.BrimeVik.LDSHymns;

final class Radio242051FetchListener implements MetadataFetchTask.FetchListener {
    final Radio242051 radio;
    final AudioItem item;

    Radio242051FetchListener(Radio242051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streamMetadata) {
        radio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keep the stream's address only for these two error codes
        switch (errorCode) {
            // Only codes -1 and -3 store the address in lastFailedUrl; other codes leave the previous
            // value.
            case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
            case MetadataFetchTask.ERROR_NO_PAGE:
                radio.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
