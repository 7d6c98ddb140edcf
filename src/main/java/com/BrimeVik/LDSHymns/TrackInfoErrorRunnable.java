package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast34464 podcast;

    TrackInfoErrorRunnable(Podcast34464 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(Podcast34464.DIALOG_GETTINGTRACKINFO);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
