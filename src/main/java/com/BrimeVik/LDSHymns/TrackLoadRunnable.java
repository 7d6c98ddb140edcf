/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, with the artist, album, year and Shoutcast fields left empty.
 */
package com.BrimeVik.LDSHymns;

final class TrackLoadRunnable implements Runnable {
    final AudioItem item;
    final Audio385760 owner;

    TrackLoadRunnable(final Audio385760 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio385760.DIALOG_GETTING_TRACK_INFO);
        Audio385760.clearTrackInfo(this.owner);
        // Unlike TrackInfoCallback, this prepares the dialog before the fields are filled and the
        // views updated.
        Audio385760.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio385760.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio385760.DIALOG_TRACK_INFO);
    }
}
