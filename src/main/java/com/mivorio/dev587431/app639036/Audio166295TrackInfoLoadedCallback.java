/*
 * Callback that turns a TrackInfo lookup result into Audio166295's track-info fields, then shows
 * dialog 2. Title and description come from the AudioItem, and artist, album and year come from
 * the result when it is non-null.
 */
package com.mivorio.dev587431.app639036;

final class Audio166295TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio166295 activity;
    final AudioItem libItem;

    Audio166295TrackInfoLoadedCallback(Audio166295 activity, AudioItem audioItem) {
        this.activity = activity;
        this.libItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio166295.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.libItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.libItem.description;
        Audio166295.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The pending track is cleared after the fields are filled, whereas the fallback task
        // clears it before filling them.
        Audio166295.clearPendingTrack(this.activity);
        this.activity.showDialog(2);
    }
}
