/*
 * Receives loaded track info for one AudioItem, fills the owner's track-info fields from it, then
 * shows the track-info dialog.
 */
package com.BrimeVik.LDSHymns;

final class TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio385760 owner;

    TrackInfoCallback(final Audio385760 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info)
    {
        this.owner.removeDialog(Audio385760.DIALOG_GETTING_TRACK_INFO);
        Audio385760.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings. The title and description
        // always come from the item, and the Shoutcast field is cleared in both cases.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio385760.updateTrackInfoViews(this.owner);
        // showingTrackInfo is set after the views are updated and before the dialog is prepared
        // and shown.
        this.owner.showingTrackInfo = true;
        Audio385760.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(Audio385760.DIALOG_TRACK_INFO);
    }
}
