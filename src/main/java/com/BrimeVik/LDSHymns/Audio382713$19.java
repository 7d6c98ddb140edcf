package com.BrimeVik.LDSHymns;

import android.widget.Toast;

final class Audio382713$19 implements Runnable
{
    final /* synthetic */ Audio382713 this$0;

    Audio382713$19(Audio382713 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 before showing the long "unable to get track info" toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
