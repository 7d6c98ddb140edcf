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
        radio.removeDialog(Radio242051.DIALOG_GETTING_TRACK_INFO);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still shows the info dialog, with empty artist, album and year so values from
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
        radio.showDialog(Radio242051.DIALOG_TRACK_INFO);
    }
}
