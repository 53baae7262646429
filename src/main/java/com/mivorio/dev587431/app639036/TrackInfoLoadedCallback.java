/*
 * Callback that, once track info arrives, removes dialog 3 and clears the owner's task, fills the
 * track-info fields from the AudioItem and the TrackInfo, then clears the pending track and shows
 * dialog 2.
 */
package com.mivorio.dev587431.app639036;

/**
 * Copies the audio item information to the track info dialog. Called when track info is complete.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio166289 owner;

  final AudioItem item;

  TrackInfoLoadedCallback(final Audio166289 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audio166289.clearTrackInfoTask(owner);
    // put information in fields
    owner.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with artist, album and year set to empty strings.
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
    Audio166289.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Audio166289.clearPendingTrack(owner);
    owner.showDialog(2);
  }
}
