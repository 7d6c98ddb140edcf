package com.BrimeVik.LDSHymns;

final class Audio382713$16 implements MetadataFetchTask.FetchListener
{
    final /* synthetic */ Audio382713 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio382713$16(Audio382713 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        this$0.showTrackInfo(val$audioItem, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        	// Only errors -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        	// ignored.
        	if((error == -3) || (error == -1))
        	{
        		this$0.lastBadHtml = html;
        	}

    }
}
