/*
 * Shows the track-info dialog for an AudioItem without reading any tags. It removes dialog 3,
 * clears the owner's old track fields, takes the title and description from the item, empties
 * artist, album, year and shoutcast, marks track info as showing and shows dialog 2.
 */
package com.BrimeVik.LDSHymns;

final class Audio382713LoadRunnable implements Runnable
{
    final Audio382713 owner;
    final AudioItem item;

    Audio382713LoadRunnable(Audio382713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared before the fields are set. updateTrackInfoViews then pushes the
        // new title and description into it.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true while the dialog is being
        // shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
