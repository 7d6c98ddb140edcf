/*
 * Fills the podcast screen's track-info fields once a track's tags have been read, then shows the
 * info dialog. The item supplies the title and description, and info supplies the tags.
 */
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
        // The progress dialog is removed before the info dialog is shown.
        this.podcast.removeDialog(Podcast34464.DIALOG_GETTINGTRACKINFO);
        // clearTrackInfo runs before any field is assigned, so whatever it resets is then
        // overwritten by the values below rather than the other way round.
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // info is null when the tags could not be read, as TrackInfo.read returns; each tag then
        // becomes an empty string. A non-null info can still pass a null tag on.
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
        // prepareTrackInfoDialog.
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(Podcast34464.DIALOG_TRACKINFO);
    }
}
