package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen's track list with its current track, play order and modes. The id is "folder/name": the folder
 * before the slash is the assets folder that holds the screen's bundled tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the list is expanded in the background whenever it holds a remote playlist. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user stepped; TRACK_ENDED: the player reached the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order: positions into items. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        int slash = id == null ? -1 : id.indexOf('/');
        this.folder = slash < 0 ? "" : id.substring(0, slash);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when the resource track list holds a remote playlist that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before matches(); matches keeps no state between calls, so there is nothing to reset. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, or null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by id: a freshly loaded copy is the same as the one it was saved from. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Stricter than isSameAs: the same playlist with the same tracks in the same places. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist that = (Playlist) other;
        if (that.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = that.items.get(i);
            if (!a.isSameAs(b) || !TextUtils.equals(a.title, b.title)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    int[] getOrder() {
        return order.clone();
    }

    void setOrder(int[] newOrder) {
        if (newOrder != null && newOrder.length == items.size()) {
            order = newOrder.clone();
        }
    }

    private int stepsFromCurrent(int step) {
        if (items.isEmpty()) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int next = currentIndex + step;
            if (currentIndex == -1) {
                next = step > 0 ? 0 : items.size() - 1;
            }
            if (next < 0 || next >= items.size()) {
                return repeatMode == RepeatMode.ALL_TRACKS ? (next + items.size()) % items.size() : -1;
            }
            return next;
        }
        int at = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                at = i;
            }
        }
        int next = at == -1 ? (step > 0 ? 0 : order.length - 1) : at + step;
        if (next < 0 || next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = (next + order.length) % order.length;
        }
        return order[next];
    }

    /**
     * Steps back in the play order; before the first track it wraps to the last only when all tracks repeat.
     * Returns false when there is no track before.
     */
    public boolean previous() {
        int index = stepsFromCurrent(-1);
        if (index == -1) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Steps on in the play order. At the end of a track that repeats, the track stays current; after the
     * last track it wraps to the first only when all tracks repeat. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index = stepsFromCurrent(1);
        if (index == -1) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Makes a Playlist from a screen's four parallel track arrays (files, titles, descriptions, type tokens).
     * The activity builds from its resources as they are; the playlist manager builds from the arrays on its
     * worker thread, where each remote playlist entry (an http .m3u or .pls) is fetched and replaced by its
     * tracks. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the string-array resources as they are: a remote playlist entry stays one entry. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descrsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descrs = res.getStringArray(descrsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descrs[i], AudioItem.Type.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each remote playlist entry replaced by the tracks it lists. Blocks on the network,
         * so never on the UI thread. A playlist that cannot be fetched makes build() answer null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descrs, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        items.addAll(fetchTracks(files[i], titles[i], descrs[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descrs[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** The tracks of the remote playlist at url; a track without a title of its own takes the entry's. */
        private List<AudioItem> fetchTracks(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            List<String> lines = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<>();
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // .pls: FileN, TitleN and LengthN keys, numbered from 1
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                String[] keys = { "file", "title", "length" };
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    for (int k = 0; k < keys.length; k++) {
                        String number = key.startsWith(keys[k]) ? key.substring(keys[k].length()) : "";
                        if (!number.isEmpty() && TextUtils.isDigitsOnly(number)) {
                            Integer n = Integer.valueOf(number);
                            if (!entries.containsKey(n)) {
                                entries.put(n, new String[keys.length]);
                            }
                            entries.get(n)[k] = line.substring(eq + 1).trim();
                        }
                    }
                }
                for (String[] entry : entries.values()) {
                    if (entry[0] != null) {
                        tracks.add(remoteTrack(base, entry[0], entry[1], entry[2], title, description));
                    }
                }
            } else {
                // .m3u: an optional "#EXTINF:length,title" line before each track's line
                String info = null;
                for (String line : lines) {
                    if (line.startsWith("#EXTINF:")) {
                        info = line.substring("#EXTINF:".length());
                    } else if (!line.startsWith("#")) {
                        int comma = info == null ? -1 : info.indexOf(',');
                        tracks.add(remoteTrack(base, line, comma < 0 ? null : info.substring(comma + 1).trim(),
                                comma < 0 ? info : info.substring(0, comma), title, description));
                        info = null;
                    }
                }
            }
            return tracks;
        }

        /** A length of -1 marks a live stream; any other track is a remote file. */
        private static AudioItem remoteTrack(URL base, String file, String name, String length, String title,
                String description) throws IOException {
            AudioItem.Type type = length != null && "-1".equals(length.trim())
                    ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
            return new AudioItem(new URL(base, file).toString(), TextUtils.isEmpty(name) ? title : name,
                    description, type);
        }

        /** The playlist with the builder's modes and owner; null when cancelled or a fetch failed. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not yet expanding. */
        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        /** Expanding now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist file in app storage, JSON: a header with the time it was saved, then the playlist. read()
     * takes the file and its header, toPlaylist() then makes the playlist. Another thread cancels a read by
     * setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in ms since the epoch; set by read(). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject body;

        /** For reading. */
        public PlaylistFile() {
            this(null);
        }

        /** For writing playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its header; FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && state != FileState.CANCELLED; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (state == FileState.CANCELLED) {
                    return;
                }
                JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = file.getJSONObject("header").getLong("timestamp");
                body = file.getJSONObject("playlist");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /** The playlist read by read(), or null before it. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (body == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = body.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(string(body, "id"), string(body, "title"), items);
                result.folder = string(body, "folder");
                result.ownerClassName = string(body, "owner");
                result.expandMode = ExpandMode.valueOf(body.getString("expandMode"));
                result.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                result.playerState = AudioService.PlaybackState.valueOf(body.getString("playerState"));
                JSONArray order = body.getJSONArray("order");
                int[] positions = new int[order.length()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = order.getInt(i);
                }
                result.setOrder(positions);
                result.setCurrentIndex(body.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Writes the playlist with the current time in the header, replacing the file. */
        public void write(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int position : playlist.getOrder()) {
                    order.put(position);
                }
                JSONObject body = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("owner", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("playerState", playlist.playerState.name())
                        .put("order", order).put("tracks", tracks);
                JSONObject file = new JSONObject()
                        .put("header", new JSONObject().put("timestamp", System.currentTimeMillis()))
                        .put("playlist", body);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }
    }
}
