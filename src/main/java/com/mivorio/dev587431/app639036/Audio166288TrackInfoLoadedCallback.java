/*
 * Callback for a finished metadata task. It closes the owner's dialog 3 and drops the task. It
 * copies the item's title and description, plus the result's artist, album and year, into the
 * owner. Then it clears the pending item and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev587431.app639036;

final class Audio166288TrackInfoLoadedCallback implements TrackInfoCallback {
    Audio166288TrackInfoLoadedCallback(Audio166288 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio166288 owner;
    final AudioItem item;
}
