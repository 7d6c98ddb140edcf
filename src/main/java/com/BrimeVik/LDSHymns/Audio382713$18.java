package com.BrimeVik.LDSHymns;

final class Audio382713$18 implements Runnable
{
    final /* synthetic */ Audio382713 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio382713$18(Audio382713 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // The dialog is prepared before the fields are set. updateTrackInfoViews then pushes the
        // new title and description into it.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
