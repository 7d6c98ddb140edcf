/*
 * Turns the tags read for a track into the owner's track-info fields and then shows dialog 2. The
 * title and description always come from the AudioItem; artist, album and year come from the
 * TrackInfo when one arrived.
 */
package com.BrimeVik.LDSHymns;

final class Audio382713TrackInfoCallback implements InfoCallback
{
    final Audio382713 owner;
    final AudioItem item;

    Audio382713TrackInfoCallback(Audio382713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Closes dialog 3 first, then fills the fields before showing dialog 2, so the dialog
        // shows the current values.
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        if(info != null)
        {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
        }
        else
        {
        // A null info blanks these fields rather than leaving the previous track's values in them.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both branches, so a value from an earlier stream
        // lookup never carries over into a file's info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

    }
}
