/*
 * Keeps one CacheItem per url. A record is made on the first write for a url, and reads for
 * unknown urls answer with CacheItem.empty() without adding one. Only status changes reach the
 * listener set by setListener; the other setters change fields silently. The map is written as a
 * JSON array by toJson and rebuilt by fromJson, and it takes that same form inside a Parcel, so
 * the listener never travels with it. Download file paths are derived from the url by assignPath
 * under the CachePrefs directory.
 */
package com.mivorio.dev587431.app639036;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev587431.app639036.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache records by url; it travels in intents and is stored as JSON by AudioCacheSaver. */
public class AudioCacheMap implements CacheControls, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps records in the order urls were first written, which is also their order
     * in the JSON array and so after a reload.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The url's record, made when it has none. */
    private synchronized CacheItem record(String uri) {
        // Synchronized so that two threads writing the same new url share one record; callers then
        // set fields on the returned item outside the lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown urls get the shared empty item instead of a new record, so reads such as
        // getStatus and getFilePath never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return CachePrefs.getCacheDirPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int value) {
        record(uri).progress = value;
    }

    @Override
    public void setItem(String uri, int size, CacheState status) {
        record(uri).size = size;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        record(uri).state = status;
        // Read into a local once, so a listener cleared between the null check and the call is
        // never invoked as null.
        CacheListener l = listener;
        if (l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        // A null path is kept as "", so getFilePath returns "" rather than null.
        record(uri).filePath = filePath != null ? filePath : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        record(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean hasItem(String uri) {
        return contains(uri);
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getTempPath(String uri) {
        return getFilePath(uri) + FileDownloader.TEMP_SUFFIX;
    }

    @Override
    public String assignPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode())
                + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getCacheDirPath(), name).getPath();
    }

    /** The records as a JSON array, one object per url. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // The state is written by its enum name so that fromJson can read it back with
            // valueOf.
            array.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("size", item.size)
                    .put("progress", item.progress)
                    .put("filePath", item.filePath)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name()));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // record merges objects with the same uri into one entry, and the later object's
            // fields win.
            CacheItem item = map.record(o.getString("uri"));
            // Missing keys fall back to 0, an empty string and false. A missing state reads as
            // NONE, but a name CacheState lacks makes valueOf throw IllegalArgumentException.
            item.size = o.optInt("size");
            item.progress = o.optInt("progress");
            item.filePath = o.optString("filePath");
            item.downloaded = o.optBoolean("downloaded");
            item.state = CacheState.valueOf(o.optString("state", CacheState.NONE.name()));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The records cross a Parcel in their JSON form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson());
        } catch (JSONException e) {
            // writeToParcel cannot throw checked exceptions, so the JSONException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads the single string written by writeToParcel; the rebuilt map has no
                // listener.
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
