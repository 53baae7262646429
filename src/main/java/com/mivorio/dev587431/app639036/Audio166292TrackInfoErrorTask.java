/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166292TrackInfoErrorTask implements Runnable {
	final Audio166292 owner;

	Audio166292TrackInfoErrorTask(Audio166292 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
