/*
 * Runnable that removes the activity's managed dialog with id 3, then shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166294TrackInfoErrorTask implements Runnable {
	final Audio166294 audio;

	Audio166294TrackInfoErrorTask(Audio166294 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
