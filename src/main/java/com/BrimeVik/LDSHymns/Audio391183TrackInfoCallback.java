/*
 * Turns the tags read for a track into the owner's track-info fields and shows dialog 2. The title
 * and description always come from the AudioItem, artist, album and year come from the TrackInfo
 * when one arrived, and the shoutcast field is always emptied.
 */
package com.BrimeVik.LDSHymns;

final class Audio391183TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio391183 owner;

    Audio391183TrackInfoCallback(final Audio391183 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo info)
    {
        // 3: progress dialog, 2: track info dialog
        this.owner.removeDialog(3);
        // Earlier track fields are cleared before new ones are set. When info is null, artist,
        // album and year stay empty rather than null.
        Audio391183.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            // The TrackInfo's values are copied as they are, so a tag that the TrackInfo holds as
            // null stays null in the owner's field.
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
        this.owner.trackInfoDescription = this.item.description;
        Audio391183.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // The dialog is prepared only once every field is filled and showingTrackInfo is set.
        Audio391183.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
