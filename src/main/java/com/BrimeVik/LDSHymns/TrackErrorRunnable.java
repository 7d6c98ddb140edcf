/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast saying that
 * track info could not be obtained.
 */
package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio385760 owner;

    TrackErrorRunnable(final Audio385760 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(Audio385760.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
