/*
 * Runnable that clears the owner's track-info task and pending track, fills the track-info fields
 * from the AudioItem alone with artist, album, year and shoutcast blanked to empty strings, then
 * shows dialog 2.
 */
package com.mivorio.dev587431.app639036;

final class TrackInfoFallbackTask implements Runnable
{
  final Audio166289 owner;

  final AudioItem item;

  TrackInfoFallbackTask(final Audio166289 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio166289.clearTrackInfoTask(owner);
    Audio166289.clearPendingTrack(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio166289.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
