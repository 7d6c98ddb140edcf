package com.BrimeVik.LDSHymns;

final class Radio242051FetchListener implements MetadataFetchTask.FetchListener {
    final Radio242051 radio;
    final AudioItem item;

    Radio242051FetchListener(Radio242051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streamMetadata) {
        Radio242051.access$3100(radio, item, streamMetadata);
    }

    @Override
    public final void onError(String htmlSource, int errorCode) {
        // Keep the received HTML only for these two error codes
        switch (errorCode) {
            // Only codes -1 and -3 store the HTML in lastBadHtml; other codes leave the previous
            // value.
            case -3:
            case -1:
                radio.lastBadHtml = htmlSource;
                break;
            default:
                break;
        }
    }
}
