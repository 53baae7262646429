/*
 * Runnable that shows track info from the AudioItem alone: it removes dialog 3, clears the task
 * and pending track, fills the activity's fields and opens dialog 2.
 */
package com.mivorio.dev587431.app639036;

final class Audio166294TrackInfoFallbackTask implements Runnable {
    final Audio166294 audio;
    final AudioItem item;

    Audio166294TrackInfoFallbackTask(Audio166294 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio166294.clearTrackInfoTask(this.audio);
        Audio166294.clearPendingTrack(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Blanking these four fields keeps text from an earlier lookup from showing alongside this
        // item.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio166294.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
