package com.BrimeVik.LDSHymns;

final class Podcast34464TrackInfoCallback implements InfoCallback {
    final Podcast34464 podcast;
    final AudioItem item;

    Podcast34464TrackInfoCallback(Podcast34464 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoDisplay();
        this.podcast.trackInfoTitle = this.item.title;
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        // Always cleared on this path, whatever info contains.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The fields are assigned first so the views show the new values. The flag is set before
        // refreshTrackInfo.
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.refreshTrackInfo();
        this.podcast.showDialog(2);
    }
}
