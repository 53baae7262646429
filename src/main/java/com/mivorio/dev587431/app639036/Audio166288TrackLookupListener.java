/*
 * Receives the station lookup for one item. A result goes to the owner's showTrackInfo. An error
 * with code -3 or -1 stores the returned HTML in the owner's lastTrackInfoHtml.
 */
package com.mivorio.dev587431.app639036;

final class Audio166288TrackLookupListener implements HtmlTrackInfoTask.ResultListener {
    Audio166288TrackLookupListener(Audio166288 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int maxRedirects) {
        // Any other error code leaves the owner unchanged.
        switch (maxRedirects) {
            case -3:  
            case -1:
                owner.lastTrackInfoHtml = html;
                break;
        }
    }

    final Audio166288 owner;
    final AudioItem item;
}
