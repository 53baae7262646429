/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166288TrackInfoErrorTask implements Runnable {
    Audio166288TrackInfoErrorTask(Audio166288 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio166288 owner;
}
