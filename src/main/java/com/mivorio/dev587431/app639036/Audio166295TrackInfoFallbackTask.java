/*
 * Runnable that shows track info for an AudioItem without looked-up metadata: it removes dialog 3,
 * clears the task and pending track on Audio166295, fills the track-info fields and opens dialog
 * 2.
 */
package com.mivorio.dev587431.app639036;

final class Audio166295TrackInfoFallbackTask implements Runnable {
    final Audio166295 activity;
    final AudioItem libItem;

    Audio166295TrackInfoFallbackTask(Audio166295 activity, AudioItem audioItem) {
        this.activity = activity;
        this.libItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio166295.clearTrackInfoTask(this.activity);
        Audio166295.clearPendingTrack(this.activity);
        // Only title and description come from the item; the next four fields are set to empty
        // strings rather than null.
        this.activity.trackInfoTitle = this.libItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.libItem.description;
        Audio166295.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
