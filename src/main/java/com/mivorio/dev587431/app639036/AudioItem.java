package com.mivorio.dev587431.app639036;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote file or live
 * stream (http uri), or a remote playlist that the playlist manager expands into its tracks.
 */
public class AudioItem implements Parcelable {

    /** The kind of track; a track list names it by a token, the constant's name in any case. */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromToken(String token) {
            return token == null ? ASSET : valueOf(token.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** A placeholder that is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Its uri is a web address that can be shared. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** A remote file that the cache can download. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
