/*
 * Runnable that removes the activity's managed dialog with id 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166293TrackInfoErrorTask implements Runnable {

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio166293 outer;

	Audio166293TrackInfoErrorTask(Audio166293 outer)
	{
		this.outer = outer;
	}
}
