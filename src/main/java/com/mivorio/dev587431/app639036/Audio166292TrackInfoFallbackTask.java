/*
 * Runnable that closes the owner's dialog 3, clears its task and pending item through the owner's
 * static helpers, and shows dialog 2 with only the item's title and description.
 */
package com.mivorio.dev587431.app639036;

final class Audio166292TrackInfoFallbackTask implements Runnable {
	final Audio166292 owner;
	final AudioItem item;

	Audio166292TrackInfoFallbackTask(Audio166292 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio166292.clearTrackInfoTask(this.owner);

		Audio166292.clearPendingTrack(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and stream text become empty strings, so nothing from an earlier
		// track remains.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio166292.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
