/*
 * Fills and shows the track-info dialog for an AudioItem from the item alone, with no tags read.
 * It goes through the owner's static helpers clearTrackInfo, prepareTrackInfoDialog and
 * updateTrackInfoViews.
 */
package com.BrimeVik.LDSHymns;

final class Audio391183LoadRunnable implements Runnable {
    final AudioItem item;
    final Audio391183 owner;

    Audio391183LoadRunnable(final Audio391183 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: progress dialog, 2: track info dialog
        this.owner.removeDialog(3);
        Audio391183.clearTrackInfo(this.owner);
        // On this path the dialog is prepared before the fields are set. Artist, album and year
        // are always left empty.
        Audio391183.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // updateTrackInfoViews comes after the assignments so that it sees the new title and
        // description.
        Audio391183.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
