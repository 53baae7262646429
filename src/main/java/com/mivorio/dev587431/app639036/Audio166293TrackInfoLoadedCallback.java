package com.mivorio.dev587431.app639036;

final class Audio166293TrackInfoLoadedCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio166293.access$5000(outer);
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
		Audio166293.access$4800(outer);
		outer.showingTrackInfo = true;
		Audio166293.access$5200(outer);
		outer.showDialog(2);
	}
	
	final Audio166293 outer;
	final AudioItem item;
	
	Audio166293TrackInfoLoadedCallback(Audio166293 paramAudio166293, AudioItem paramAudioItem)
	{
		outer = paramAudio166293;
		item = paramAudioItem;
	}
}
