package com.mivorio.dev587431.app639036;

/** The tags of a track file; a field is null when the file lacks that tag. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
