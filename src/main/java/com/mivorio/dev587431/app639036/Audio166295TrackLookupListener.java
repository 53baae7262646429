/*
 * Receives the outcome of an HtmlTrackInfoTask for one library item: a result is passed with the
 * activity and item to Audio166295.showStationInfo, while errors of type -3 or -1 keep their
 * message in the activity's lastBadHtml.
 */
package com.mivorio.dev587431.app639036;

final class Audio166295TrackLookupListener implements HtmlTrackInfoTask.ResultListener {
    final Audio166295 activity;
    final AudioItem libItem;

    Audio166295TrackLookupListener(Audio166295 activity, AudioItem audioItem) {
        this.activity = activity;
        this.libItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio166295.showStationInfo(this.activity, this.libItem, result);
    }

    @Override
    public final void onError(String message, int type) {
        switch (type) {
            case -3:
            case -1:
                this.activity.lastBadHtml = message;
                break;
            // Other error types are dropped.
            default:
                break;
        }
    }
}
