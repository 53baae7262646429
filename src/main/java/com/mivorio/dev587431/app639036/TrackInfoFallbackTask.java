package com.mivorio.dev587431.app639036;

final class TrackInfoFallbackTask implements Runnable
{
  final com.mivorio.dev587431.app639036.Audio166289 owner;

  final AudioItem item;

  TrackInfoFallbackTask(final com.mivorio.dev587431.app639036.Audio166289 audio166289, final AudioItem item)
  {
    this.owner = audio166289;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    com.mivorio.dev587431.app639036.Audio166289.clearTrackInfoTask(owner);
    com.mivorio.dev587431.app639036.Audio166289.clearPendingTrack(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    com.mivorio.dev587431.app639036.Audio166289.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
