/*
 * Runnable that shows track info built only from the AudioItem: after removing dialog 3 and
 * clearing the task and pending track, it copies title and description, blanks the other four text
 * fields and opens dialog 2.
 */
package com.mivorio.dev587431.app639036;

final class Audio166293TrackInfoFallbackTask implements Runnable {

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio166293.clearTrackInfoTask(outer);
		Audio166293.clearPendingTrack(outer);
		outer.trackTitleText = item.title;
		outer.trackArtistText = "";
		outer.trackAlbumText = "";
		outer.trackYearText = "";
		outer.trackShoutcastText = "";
		outer.trackDescriptionText = item.description;
		Audio166293.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio166293 outer;
	final AudioItem item;
	
	Audio166293TrackInfoFallbackTask(Audio166293 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
