/*
 * A Runnable that reports a failed track-info lookup on its Audio382713 owner, which also serves
 * as the toast's context.
 */
package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class Audio382713ErrorRunnable implements Runnable
{
    final Audio382713 owner;

    Audio382713ErrorRunnable(Audio382713 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 before showing the long "unable to get track info" toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
