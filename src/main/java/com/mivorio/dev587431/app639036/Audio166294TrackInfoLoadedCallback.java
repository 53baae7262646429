/*
 * Callback that turns a TrackInfo lookup result into the activity's track-info fields and shows
 * dialog 2. Title and description always come from the AudioItem, and the pending track is cleared
 * only after every field is set.
 */
package com.mivorio.dev587431.app639036;

final class Audio166294TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio166294 audio;
    final AudioItem item;

    Audio166294TrackInfoLoadedCallback(Audio166294 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.audio.removeDialog(3);
        Audio166294.clearTrackInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.audio.trackInfoArtist = trackinfo.artist;
            this.audio.trackInfoAlbum = trackinfo.album;
            this.audio.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens the dialog, with only title and description filled and
            // artist, album and year empty.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio166294.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio166294.clearPendingTrack(this.audio);
        this.audio.showDialog(2);
    }
}
