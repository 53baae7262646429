/*
 * Drives AudioService and SoundboardService under Robolectric by sending start intents through a
 * ServiceController, advancing the main looper's clock and comparing the broadcasts each step
 * produces with expected lines. setUp gives every media source a fake duration and prepare delay,
 * and registers a receiver that flattens each broadcast into a string in events. idle drains that
 * list, so each assertion sees only what happened since the previous idle. start must run first in
 * each test, because send and the receiver both use controller and service. Playlist state, the
 * foreground notification and audio focus are checked through shadows.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes joined with suffixes such as PLAY or STATE_CHANGED to build action and extra names;
     * the tests rely on them matching the names the services read and send.
     */
    private static final String AUDIO = "com.mivorio.dev587431.app639036.audio.action.";
    private static final String SOUNDBOARD = "com.mivorio.dev587431.app639036.soundboard.action.";
    private static final String BROADCAST = "com.mivorio.dev587431.app639036.broadcast.";
    private static final String EXTRA = "com.mivorio.dev587431.app639036.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as one line; STATE_CHANGED with the getters the screens read on it. */
    private final List<String> events = new ArrayList<>();
    /**
     * Wildcard so the same field holds either service class; set by start.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 2000 ms duration and a 10 ms prepare delay, so a track
        // becomes prepared after idle(10), and playing() expects duration=2000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 10));
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; any other broadcast never reaches events.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                if (name.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                    // The STATE_CHANGED line also reads the service getters at the moment the
                    // broadcast arrives. valueOf throws on a missing or unknown STATE extra, and
                    // PLAYER_TYPE falls back to -1 when absent (AudioService sends 0,
                    // SoundboardService 1).
                    name += " " + AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))
                            + " " + (item == null ? null : item.title) + " text=" + service.getNowPlayingText()
                            + " prepared=" + service.isPrepared() + " duration=" + service.getDuration()
                            + " playing=" + service.isPlaying() + " type=" + intent.getIntExtra(EXTRA + "PLAYER_TYPE", -1);
                } else if (name.equals("POSITION_CHANGED")) {
                    // SEEK_POSITION falls back to -1 when the extra is absent.
                    name += " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    name += " " + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                } else if (name.equals("ERROR")) {
                    name += " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                events.add(name);
            }
        }, filter);
        // Index 0 is "Dusk A" and index 1 is "Dusk C sharp"; several tests depend on this order.
        playlist = new Playlist("Audio166289/test", "Test", Arrays.asList(
                new AudioItem("tone1.wav", "Dusk A", "", AudioItem.Type.ASSET),
                new AudioItem("tone2.wav", "Dusk C sharp", "", AudioItem.Type.ASSET)));
    }

    private void start(Class<? extends AudioService> type) {
        // create() runs onCreate only, so the playlist is set before any start command is
        // delivered.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // The intent is aimed at the running service's own class, so the helper serves both
        // services.
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index leaves out TRACK_INDEX, which is how the one-argument overload sends
        // commands without a track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Every command is delivered with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void send(String action) {
        send(action, -1);
    }

    /** Runs the main looper for ms of clock time and hands back what was broadcast meanwhile. */
    private List<String> idle(long ms) {
        // Advances the fake clock by ms and runs the tasks that fall due; with 0 only tasks
        // already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The copy is taken before clearing, so the caller gets exactly the events since the last
        // idle.
        List<String> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /**
     * Expected line right after a prepare starts; type=0 makes it valid only for AudioService.
     */
    private static String preparing(String title) {
        return "STATE_CHANGED Preparing " + title + " text=" + title + " prepared=false duration=-1 playing=false type=0";
    }

    /**
     * Expected line once the 10 ms prepare delay has passed.
     */
    private static String playing(String title) {
        return "STATE_CHANGED Playing " + title + " text=" + title + " prepared=true duration=2000 playing=true type=0";
    }

    private String notificationText() {
        // Throws NullPointerException if the service has never posted a foreground notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playIntentPreparesThenPlaysTheTrackAndReportsTitleAndPositions() {
        start(AudioService.class);
        send(AUDIO + "PLAY", 1);
        // Broadcasts sent while the command itself runs, before any clock time passes.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Dusk C sharp", preparing("Dusk C sharp")), idle(0));
        // After the 10 ms prepare delay the track starts playing.
        assertEquals(Arrays.asList(playing("Dusk C sharp")), idle(10));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Dusk C sharp", notificationText());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());

        idle(500);
        // The shadow player's position follows the clock: 500 ms of idling gives 500.
        assertEquals(500, service.getCurrentPosition());
        service.seekTo(1200);
        // A seek broadcasts its new position at once, with no clock time needed.
        assertEquals(Arrays.asList("POSITION_CHANGED 1200"), idle(0));
        assertEquals(1200, service.getCurrentPosition());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        start(AudioService.class);
        send(AUDIO + "PLAY", 0);
        idle(10);
        // Playback began after idle(10), so this leaves the position at 300.
        idle(300);

        send(AUDIO + "PAUSE");
        List<String> paused = idle(500);
        assertEquals(1, paused.size());
        // Only the prefix is checked, so the type field is not compared here.
        assertTrue(paused.get(0), paused.get(0).startsWith("STATE_CHANGED Paused Dusk A text=Dusk A prepared=true duration=2000 playing=false"));
        assertTrue(service.isPaused());
        // Still 300 after 500 ms of idling, because a paused track does not advance.
        assertEquals(300, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play on the paused track resumes it where it stopped.
        send(AUDIO + "PLAY", 0);
        // Resuming adds one Playing line and no TRACK_CHANGED or Preparing lines.
        assertEquals(Arrays.asList(playing("Dusk A")), idle(100));
        // 300 before the pause plus 100 ms of playback gives 400.
        assertEquals(400, service.getCurrentPosition());

        send(AUDIO + "NEXT");
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Dusk C sharp", preparing("Dusk C sharp"),
                playing("Dusk C sharp")), idle(10));
        // After the last track with repeat off there is no next one: nothing changes.
        send(AUDIO + "NEXT");
        // NEXT on index 1 of two tracks sends no broadcast at all.
        assertEquals(Arrays.asList(), idle(0));
        assertEquals(1, playlist.getCurrentIndex());

        send(AUDIO + "PREVIOUS");
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Dusk A", preparing("Dusk A"), playing("Dusk A")), idle(10));
        assertEquals(0, playlist.getCurrentIndex());

        send(AUDIO + "STOP");
        // STOP clears the text first, then reports Stopped with no current item.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED ",
                "STATE_CHANGED Stopped null text= prepared=false duration=-1 playing=false type=0"), idle(0));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // -1 once stopped, the same value duration shows before a prepare.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stopping gives up audio focus.
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        start(AudioService.class);
        send(AUDIO + "PLAY", 0);
        idle(10);
        // Repeat off: the next track, then a stop after the last.
        assertEquals(preparing("Dusk C sharp"), idle(2000).get(2));
        idle(10);
        // When the last track ends with repeat off, the second broadcast reports Stopped.
        assertEquals("STATE_CHANGED Stopped null text= prepared=false duration=-1 playing=false type=0", idle(2000).get(1));

        // Set directly on the playlist, which the service reads when the track ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(AUDIO + "PLAY", 1);
        idle(10);
        // ONE_TRACK prepares the same track again, and the index stays at 1.
        assertEquals(preparing("Dusk C sharp"), idle(2000).get(2));
        assertEquals(1, playlist.getCurrentIndex());

        // Set through the service this time. ALL_TRACKS wraps from the last index, 1, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(10);
        assertEquals(preparing("Dusk A"), idle(2000).get(2));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void lossOfAudioFocusPausesAndOnlyAPassingLossResumes() {
        start(AudioService.class);
        send(AUDIO + "PLAY", 0);
        idle(10);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses, and a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a permanent loss, a later gain leaves the track paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void failingSourcesGiveAnErrorWithAMessage() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String stream = server.url("/stream");
            // Duration -1 with an error scheduled 500 ms into playback.
            MediaInfo failing = new MediaInfo(-1, 10);
            failing.scheduleErrorAtOffset(500, 1, 0);
            ShadowMediaPlayer.setMediaInfoProvider(
                    source -> source.equals(DataSource.toDataSource(stream)) ? failing : new MediaInfo(2000, 10));
            playlist = new Playlist("Audio166289/test", "Test", Arrays.asList(
                    new AudioItem("missing.wav", "Lost", "", AudioItem.Type.ASSET),
                    new AudioItem(stream, "Radio", "", AudioItem.Type.STREAM)));
            start(AudioService.class);

            send(AUDIO + "PLAY", 0);
            List<String> missing = idle(0);
            // The last broadcast carries a message built from the item's title, and the service
            // ends stopped.
            assertEquals("ERROR Unable to play Lost", missing.get(missing.size() - 1));
            assertTrue(service.isStopped());

            // A live stream plays from the network, cannot seek, and fails while playing.
            send(AUDIO + "PLAY", 1);
            idle(10);
            // Item 1 is of type STREAM, so the service reports it as streaming.
            assertTrue(service.isStreaming());
            service.seekTo(100);
            // A seek on a stream sends no POSITION_CHANGED.
            assertEquals(Arrays.asList(), idle(0));
            // The error scheduled at 500 ms fires during this idle.
            List<String> broken = idle(500);
            assertEquals("ERROR Unable to play Radio", broken.get(broken.size() - 1));
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void soundboardActions() throws Exception {
        // SoundboardService uses the soundboard action prefix and reports player type 1.
        start(SoundboardService.class);
        send(SOUNDBOARD + "PLAY", 0);
        idle(10);
        // The soundboard's notification text adds the state in parentheses after the title.
        assertEquals("Dusk A (Playing)", notificationText());
        // The position reaches 800, so the later 300 shows that PLAY started the sound over.
        idle(800);

        // Play on a playing sound restarts it instead of playing over it.
        send(SOUNDBOARD + "PLAY", 0);
        idle(300);
        assertTrue(service.isPlaying());
        // 300 rather than 1100: the second PLAY restarted the sound from zero.
        assertEquals(300, service.getCurrentPosition());

        send(SOUNDBOARD + "PLAY_IF_PAUSED");
        send(SOUNDBOARD + "PAUSE_IF_PLAYING");
        send(SOUNDBOARD + "PAUSE_IF_PLAYING");
        // PLAY_IF_PAUSED while playing and the second PAUSE_IF_PLAYING both do nothing, leaving
        // exactly one broadcast, from the single pause.
        assertEquals(1, idle(0).size());
        assertTrue(service.isPaused());
        send(SOUNDBOARD + "PLAY_IF_PAUSED");
        idle(0);
        assertTrue(service.isPlaying());

        send(SOUNDBOARD + "SKIP");
        idle(10);
        assertEquals("Dusk C sharp", service.getCurrentItem().title);
        idle(500);
        // REWIND takes effect while the command runs; no idle is needed before the position reads
        // 0.
        send(SOUNDBOARD + "REWIND");
        assertEquals(0, service.getCurrentPosition());

        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.url("/bell.wav");
            // URL passes the address as the intent data instead of a track index.
            Intent intent = new Intent(SOUNDBOARD + "URL", Uri.parse(url), context, SoundboardService.class);
            controller.withIntent(intent).startCommand(0, 1);
            idle(10);
            assertEquals(url, service.getCurrentItem().uri);
            assertTrue(service.isPlaying());
        }

        send(SOUNDBOARD + "STOP");
        List<String> stopped = idle(0);
        // The second broadcast after STOP reports Stopped with player type 1.
        assertEquals("STATE_CHANGED Stopped null text= prepared=false duration=-1 playing=false type=1", stopped.get(1));
        assertFalse(service.isPrepared());
    }
}
