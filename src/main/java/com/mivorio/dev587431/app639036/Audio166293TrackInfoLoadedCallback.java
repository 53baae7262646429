/*
 * Callback that takes a TrackInfo result, fills the activity's track-info fields and then shows
 * dialog 2. Title and description always come from the AudioItem. Artist, album and year come from
 * the result, or become empty strings when it is null, so every one of the six text fields is
 * assigned and none keeps a previous track's value.
 */
package com.mivorio.dev587431.app639036;

final class Audio166293TrackInfoLoadedCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio166293.clearTrackInfoTask(outer);
		outer.trackTitleText = item.title;
	      // figure out the details
	      if (null != info)
	      {
	        outer.trackArtistText = info.artist;
	        outer.trackAlbumText = info.album;
	        outer.trackYearText = info.year;
	      }
	      else
	      {
	        outer.trackArtistText = "";
	        outer.trackAlbumText = "";
	        outer.trackYearText = "";
	      }
		outer.trackShoutcastText = "";
		outer.trackDescriptionText = item.description;
		Audio166293.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio166293.clearPendingTrack(outer);
		outer.showDialog(2);
	}
	
	final Audio166293 outer;
	final AudioItem item;
	
	Audio166293TrackInfoLoadedCallback(Audio166293 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
