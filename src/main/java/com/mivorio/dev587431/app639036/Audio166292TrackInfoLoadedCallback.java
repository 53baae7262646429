/*
 * Callback for a finished metadata task. It closes the owner's dialog 3 and clears the task. It
 * copies the item's title and description and the result's tags into the owner. It resets the
 * scroll and the pending item through static helpers, then opens dialog 2.
 */
package com.mivorio.dev587431.app639036;

final class Audio166292TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio166292 owner;
	final AudioItem item;

	Audio166292TrackInfoLoadedCallback(Audio166292 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.owner.removeDialog(3);

		Audio166292.clearTrackInfoTask(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio166292.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Audio166292.clearPendingTrack(this.owner);
		this.owner.showDialog(2);
	}
}
