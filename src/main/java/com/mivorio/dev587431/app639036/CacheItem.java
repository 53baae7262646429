package com.mivorio.dev587431.app639036;

/** One track's record in the download cache. */
public class CacheItem {

    /** The download states, then what the screens show while the track plays. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public int size;
    /** The stored playback position (ms). */
    public int progress;
    public String filePath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /** The record of a url the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
