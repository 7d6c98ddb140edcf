package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class Radio242051ErrorRunnable implements Runnable {
    final Radio242051 radio;

    Radio242051ErrorRunnable(Radio242051 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removes the progress dialog first, the same step the other track-info handlers take.
        radio.removeDialog(Radio242051.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
