/*
 * Runs for an Audio391183 owner when track info could not be fetched, reporting it with the
 * unable_to_get_track_info message and using the owner as the toast's context.
 */
package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class Audio391183ErrorRunnable implements Runnable {
    final Audio391183 owner;

    Audio391183ErrorRunnable(final Audio391183 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The progress dialog is removed first, then a long toast reports the failure.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
