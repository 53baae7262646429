/*
 * Runnable that removes the managed dialog with id 3 from its Audio166295 activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166295TrackInfoErrorTask implements Runnable {
    final Audio166295 activity;

    Audio166295TrackInfoErrorTask(Audio166295 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
