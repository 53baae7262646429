/*
 * Listener for an HtmlTrackInfoTask that passes a successful ShoutcastInfo, together with the
 * AudioItem given at construction, to Audio166294.showStationInfo. Errors show nothing to the
 * user, and onError at most records the returned text in lastBadHtml.
 */
package com.mivorio.dev587431.app639036;

final class Audio166294TrackLookupListener implements HtmlTrackInfoTask.ResultListener {
    final Audio166294 audio;
    final AudioItem item;

    Audio166294TrackLookupListener(Audio166294 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio166294.showStationInfo(this.audio, this.item, info);
    }

    // Keeps the returned text for result codes -3 and -1
    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
