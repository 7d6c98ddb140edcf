/*
 * Fills the radio screen's track-info fields from the AudioItem alone, with no fetched metadata,
 * after removing the progress dialog, then opens the track-info dialog.
 */
package com.BrimeVik.LDSHymns;

final class Radio242051LoadRunnable implements Runnable {
    final Radio242051 radio;
    final AudioItem item;

    Radio242051LoadRunnable(Radio242051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same info dialog as the track-info callback, with every field except title and
        // description blanked.
        radio.removeDialog(Radio242051.DIALOG_GETTING_TRACK_INFO);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The showing flag is set before showDialog, the same order the track-info callback uses.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio242051.DIALOG_TRACK_INFO);
    }
}
