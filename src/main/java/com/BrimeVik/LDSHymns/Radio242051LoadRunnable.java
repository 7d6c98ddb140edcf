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
        Radio242051.access$5200(radio);
        Radio242051.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio242051.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
