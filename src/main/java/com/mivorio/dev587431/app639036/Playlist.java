package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
}
