package com.mivorio.dev587431.app639036;

import com.mivorio.dev587431.app639036.CacheItem.CacheState;

/** The download cache's records, one per track url. */
public interface CacheControls {

    /** The url's record, or CacheItem.empty() when it has none. */
    CacheItem getItem(String uri);

    /** The directory that holds the downloaded files. */
    String getCacheDirPath();

    /** Told of every status change; null for none. */
    void setListener(CacheListener listener);

    /** Keeps a playback position (ms) for the url. */
    void setProgress(String uri, int value);

    void setItem(String uri, int size, CacheState status);

    void setStatus(String uri, CacheState status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean hasItem(String uri);

    CacheState getStatus(String uri);

    /** The url's file, "" when none is assigned. */
    String getFilePath(String uri);

    /** Where the url's file is written while it downloads. */
    String getTempPath(String uri);

    /** A new file path for the url under getCacheDirPath(). */
    String assignPath(String uri);
}
