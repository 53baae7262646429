package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The download cache's checks. The cache lives in app storage; AudioCacheService hands over the
 * app context when it starts, and every caller runs with the cache service up.
 */
public final class CachePrefs {

    private static volatile Context context;

    private CachePrefs() {
    }

    static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    /** The directory of the downloaded files, "" before the cache service started. */
    static String getCacheDirPath() {
        Context c = context;
        return c != null ? new File(c.getFilesDir(), "audio_cache").getPath() : "";
    }

    /** New files can be written to the cache's storage. */
    public static boolean isStorageWritable() {
        Context c = context;
        return c != null && c.getFilesDir().canWrite();
    }

    /** A downloaded mark is kept while the cache's storage is available (and the file is there). */
    public static boolean shouldKeepFiles() {
        Context c = context;
        return c != null && c.getFilesDir().isDirectory();
    }

    /** Queued downloads resume once the network is up. */
    public static boolean shouldDownloadQueued() {
        Context c = context;
        if (c == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
