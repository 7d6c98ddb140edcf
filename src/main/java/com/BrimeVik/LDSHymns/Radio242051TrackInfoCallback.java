package com.BrimeVik.LDSHymns;

final class Radio242051TrackInfoCallback implements InfoCallback {
    final Radio242051 radio;
    final AudioItem item;

    Radio242051TrackInfoCallback(Radio242051 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with empty artist, album and year so values from
        // an earlier track are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
