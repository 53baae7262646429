/*
 * Runnable that closes the owner's dialog 3, clears its running task and pending item, fills the
 * track info fields with only the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev587431.app639036;

final class Audio166288TrackInfoFallbackTask implements Runnable {
    Audio166288TrackInfoFallbackTask(Audio166288 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = this.item.title;
        // Artist, album, year and stream text are set to empty strings, so no values from an
        // earlier track remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio166288 owner;
    final AudioItem item;
}
