package com.mivorio.dev587431.app639036;

/**
 * Copies the audio item information to the track info dialog. Called when track info is complete.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final com.mivorio.dev587431.app639036.Audio166289 owner;

  final AudioItem item;

  TrackInfoLoadedCallback(final com.mivorio.dev587431.app639036.Audio166289 audio166289, final AudioItem item)
  {
    this.owner = audio166289;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    com.mivorio.dev587431.app639036.Audio166289.clearTrackInfoTask(owner);
    // put information in fields
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    com.mivorio.dev587431.app639036.Audio166289.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    com.mivorio.dev587431.app639036.Audio166289.clearPendingTrack(owner);
    owner.showDialog(2);
  }
}
