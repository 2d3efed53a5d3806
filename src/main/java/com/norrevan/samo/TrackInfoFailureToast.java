/*
 * A Runnable for the failure path of a track-info lookup: it removes the screen's dialog 3 and
 * shows a long toast. Since it touches the UI, it has to run on the main thread.
 */
package com.norrevan.samo;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable
{

    final Audio422659 activity;

    TrackInfoFailureToast(Audio422659 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
