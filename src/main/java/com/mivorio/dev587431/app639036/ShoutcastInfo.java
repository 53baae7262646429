package com.mivorio.dev587431.app639036;

/** The statistics of a SHOUTcast v1 station, as its status page /7.html gives them. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the station's source is on the air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The title being played; never null, empty when the station gives none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one result that stands for "no statistics"; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
