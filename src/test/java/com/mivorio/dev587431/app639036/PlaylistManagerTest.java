/*
 * Runs each PlaylistManager IntentService under Robolectric with EXPAND, SAVE, LOAD and CANCEL
 * intents, then checks the broadcasts sent, the STATUS kept in preferences and the playlist left
 * in the manager's static slot. setUp serves one M3U list from a LoopbackServer and publishes a
 * two-track array set through ShadowTrackArrays; tearDown closes the server and clears the arrays.
 * Intents and preference names are built from the class name's 11-character prefix. broadcasts()
 * drains the recorded list, so each assertion sees only what was sent since the previous call.
 */
package com.mivorio.dev587431.app639036;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the tests put or read; the key's own name, such as FILENAME or
     * STATUS, is appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev587431.app639036.PlaylistManager.extra.";
    /**
     * Id given to base(); a failed EXPAND is expected to send it back as the PLAYLIST_ID extra.
     */
    private static final String ID = "Audio166288/playlist_639036_587431_166288";
    /**
     * The round-trip test runs these seven managers one after another, and each one gets the same
     * Audio166288 array ids in its EXPAND intent.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = asList(
            Audio166286_PlaylistManager.class, Audio166288_PlaylistManager.class,
            Audio166289_PlaylistManager.class, Audio166292_PlaylistManager.class,
            Audio166293_PlaylistManager.class, Audio166294_PlaylistManager.class,
            Audio166295_PlaylistManager.class);

    private Application app;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer();
        // The list has one relative entry, /live, which the round-trip test expects back resolved
        // against this server's URL as a STREAM track.
        server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio One\n/live\n");
        // Points the second track at the list just served; failuresAreBroadcastAsErrors later
        // points it at a path that is never served.
        trackArrays(server.url("/radio.m3u"));
    }

    @After
    public void tearDown() {
        server.close();
        // ARRAYS is static, so clearing it keeps one test's track values from leaking into the
        // next.
        ShadowTrackArrays.ARRAYS.clear();
    }

    /**
     * Ids in the order files, titles, descriptions, types; expand() passes them in this order, and
     * trackArrays puts values[i] under ARRAYS[i].
     */
    private static final int[] ARRAYS = { R.array.Audio166288_track_files, R.array.Audio166288_track_titles,
            R.array.Audio166288_track_descriptions, R.array.Audio166288_track_types };

    /** The remote track list the managers expand: a bundled tone and a remote playlist. */
    private static void trackArrays(String remote) {
        // Column i goes to ARRAYS[i], so track 0 is the asset tone1.wav and track 1 is the remote
        // list typed playlist.
        String[][] values = { { "tone1.wav", remote }, { "Tone", "Radio" }, { "t", "r" }, { "asset", "playlist" } };
        for (int i = 0; i < ARRAYS.length; i++) {
            ShadowTrackArrays.ARRAYS.put(ARRAYS[i], values[i]);
        }
    }

    /**
     * For Audio166288_PlaylistManager and LOAD, substring(0, 11) gives Audio166288, so the action
     * ends ".Audio166288.PlaylistManager.action.LOAD".
     */
    private Intent intent(Class<?> manager, String action) {
        return new Intent(app, manager).setAction("com.mivorio.dev587431.app639036."
                + manager.getSimpleName().substring(0, 11) + ".PlaylistManager.action." + action);
    }

    /**
     * With SAVE_AFTER_EXPANDING set, the round-trip test expects PLAYLIST_SAVED right after
     * PLAYLIST_EXPANDED.
     */
    private Intent expand(Class<?> manager, String filename) {
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAYS[0])
                .putExtra(EXTRA + "TITLES_RES_ID", ARRAYS[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAYS[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAYS[3])
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(Class<?> manager, String filename) {
        return intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs the intent on the test thread, so the broadcasts and the static slot
        // are already updated when this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /** The broadcasts sent since the last call, each as its last name part and its STATUS extra if any. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            String status = sent.getStringExtra(EXTRA + "STATUS");
            // The regex strips everything up to the last dot, so a NOT_LOADED action with STATUS
            // STALE becomes "PLAYLIST_NOT_LOADED STALE".
            names.add(sent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
        }
        // Clearing is what limits the next call to later broadcasts; the cancel test calls this
        // once only to throw away the SAVE broadcast.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private String status(Class<?> manager) {
        return app.getSharedPreferences("com.mivorio.dev587431.app639036." + manager.getSimpleName().substring(0, 11)
                + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The manager's static playlist slot: its getter, or with a playlist its setter. */
    private static Playlist slot(Class<?> manager, Playlist... set) throws Exception {
        // Takes the first static method of the right shape, and getDeclaredMethods has no fixed
        // order, so each manager is expected to declare exactly one getter and one setter.
        for (Method m : manager.getDeclaredMethods()) {
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            boolean setter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (set.length == 0 ? getter : setter)) {
                m.setAccessible(true);
                // The vararg array is the argument list. (Playlist) null at a call site makes it a
                // one-element array holding null, so the setter clears the slot; a void setter
                // makes invoke return null.
                return (Playlist) m.invoke(null, (Object[]) set);
            }
        }
        throw new AssertionError("no playlist slot in " + manager);
    }

    /** The empty base an activity publishes before EXPAND. */
    private Playlist base() {
        // No tracks are set, only the id, the modes and the owner. The round-trip test checks that
        // these survive EXPAND, save and load.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "Owner";
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
        for (Class<? extends IntentService> manager : MANAGERS) {
            String file = manager.getSimpleName() + ".json";
            slot(manager, base());
            run(manager, expand(manager, file));
            assertEquals(manager.getSimpleName(), asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            Playlist expanded = slot(manager);
            // Clearing the slot makes the later getter return what LOAD read from the file, not
            // the object EXPAND left there.
            slot(manager, (Playlist) null);

            run(manager, load(manager, file));
            assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
            assertEquals("FRESH", status(manager));
            Playlist loaded = slot(manager);
            // matches compares tracks as well as the id, so the file must reproduce the expanded
            // track list.
            assertTrue(loaded.matches(expanded));
            assertEquals(asList("tone1.wav", server.url("/live")), asList(loaded.getUri(0), loaded.getUri(1)));
            assertEquals(AudioItem.Type.STREAM, loaded.getItem(1).type);
            // base() never sets folder; the expected value is the part of ID before the slash.
            assertEquals("Audio166288", loaded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals("Owner", loaded.ownerClassName);
        }
    }

    /** Dates the file's save time back by hours. */
    private void ageFile(String filename, int hours) throws Exception {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // file as one token.
        Scanner in = new Scanner(app.openFileInput(filename), "UTF-8");
        JSONObject file = new JSONObject(in.useDelimiter("\\A").next());
        in.close();
        JSONObject header = file.getJSONObject("header");
        // For 25 hours this subtracts 25 × 3,600,000 = 90,000,000 ms from the saved time and
        // leaves the tracks alone.
        header.put("timestamp", header.getLong("timestamp") - Duration.ofHours(hours).toMillis());
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(file.toString().getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadHonoursTheMaxAge() throws Exception {
        Class<? extends IntentService> manager = Audio166286_PlaylistManager.class;
        slot(manager, base());
        run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals(asList("PLAYLIST_SAVED"), broadcasts());
        ageFile("p.json", 25);

        run(manager, load(manager, "p.json"));
        // The default LOAD is expected to reject a file saved 25 hours ago as STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // A MAX_AGE_MILLISECS of 0 is expected to turn the age check off, so the same aged file
        // now loads.
        run(manager, load(manager, "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
    }

    @Test
    public void loadOfMissingOrBrokenFileIsNotLoaded() throws Exception {
        Class<? extends IntentService> manager = Audio166292_PlaylistManager.class;
        run(manager, load(manager, "missing.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio166292_PlaylistManager.readStatus(app));

        // The file exists but is not valid JSON, which gives ERROR_LOADING rather than NOT_FOUND.
        app.openFileOutput("broken.json", Context.MODE_PRIVATE).write("{not json".getBytes("UTF-8"));
        run(manager, load(manager, "broken.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    }

    @Test
    public void cancelStopsTheManagerAndDropsTheLoad() throws Exception {
        Class<Audio166295_PlaylistManager> manager = Audio166295_PlaylistManager.class;
        slot(manager, base());
        run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
        broadcasts();

        // Built without an intent and only created, so that onStartCommand and onHandleIntent can
        // be driven separately.
        Audio166295_PlaylistManager service = Robolectric.buildIntentService(manager).create().get();
        service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // p.json was saved above, yet after CANCEL the LOAD ends as ERROR with CANCELLED_LOADING.
        service.onHandleIntent(load(manager, "p.json"));
        assertEquals(asList("ERROR CANCELLED_LOADING"), broadcasts());
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        Class<? extends IntentService> manager = Audio166293_PlaylistManager.class;
        // With no base in the slot, EXPAND has nothing to fill and fails.
        slot(manager, (Playlist) null);
        run(manager, expand(manager, "p.json"));
        assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());

        manager = Audio166294_PlaylistManager.class;
        Playlist base = base();
        slot(manager, base);
        trackArrays(server.url("/gone.m3u"));
        run(manager, expand(manager, "p.json"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Read before broadcasts() clears the list: the error carries the id of the playlist that
        // failed.
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());
        // The slot still holds the very same base object, so a failed expansion leaves the
        // published playlist in place.
        assertSame(base, slot(manager));

        manager = Audio166289_PlaylistManager.class;
        slot(manager, base);
        // SAVE without a FILENAME extra is expected to fail as ERROR_SAVING.
        run(manager, intent(manager, "SAVE"));
        assertEquals(asList("ERROR ERROR_SAVING"), broadcasts());
        // None of the three failures in this test, including both failed expansions, may leave
        // p.json behind.
        assertFalse(app.getFileStreamPath("p.json").exists());
    }
}
