/*
 * When run, closes the getting-track-info dialog on the podcast, fills its track-info fields from
 * the item's title and description, leaving the other four blank, and then shows the track-info
 * dialog.
 */
package com.BrimeVik.LDSHymns;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast34464 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast34464 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast34464.DIALOG_GETTINGTRACKINFO);
        // Unlike Podcast34464TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are assigned and
        // before showingTrackInfo is set.
        this.podcast.clearTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        // Set after the views are updated and just before the dialog is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(Podcast34464.DIALOG_TRACKINFO);
    }
}
