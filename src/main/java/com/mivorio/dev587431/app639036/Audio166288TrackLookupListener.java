package com.mivorio.dev587431.app639036;

final class Audio166288TrackLookupListener implements HtmlTrackInfoTask.ResultListener {
    Audio166288TrackLookupListener(Audio166288 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int maxRedirects) {
        switch (maxRedirects) {
            case -3:  
            case -1:
                this$0.lastTrackInfoHtml = html;
                break;
        }
    }

    final Audio166288 this$0;
    final AudioItem item;
}
