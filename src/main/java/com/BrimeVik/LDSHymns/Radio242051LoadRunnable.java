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
        // Shows the same dialog 2 as the track-info callback, with every field except title and
        // description blanked.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
