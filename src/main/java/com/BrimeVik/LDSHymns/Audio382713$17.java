package com.BrimeVik.LDSHymns;

final class Audio382713$17 implements InfoCallback
{
    final /* synthetic */ Audio382713 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio382713$17(Audio382713 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Closes dialog 3 first, then fills the fields before showing dialog 2, so the dialog
        // shows the current values.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();

        this$0.trackInfoTitle = val$audioItem.title;

        if(info != null)
        {
        this$0.trackInfoArtist = info.artist;
        this$0.trackInfoAlbum = info.album;
        this$0.trackInfoYear = info.year;
        }
        else
        {
        // A null info blanks these fields rather than leaving the previous track's values in them.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;

        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);

    }
}
