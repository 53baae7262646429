package com.mivorio.dev587431.app639036;

/** Receives the tags read by AssetInfoTask or RemoteTrackInfoTask, on the UI thread. */
public interface TrackInfoCallback {
    /** info is null when the file has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);
}
