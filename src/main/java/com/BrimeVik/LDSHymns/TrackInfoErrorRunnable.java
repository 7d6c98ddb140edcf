/*
 * When run, closes the getting-track-info dialog on the podcast and shows a long toast saying
 * track info could not be fetched.
 */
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
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
