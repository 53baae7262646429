package com.mivorio.dev587431.app639036;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import java.io.IOException;

/**
 * The player behind every screen. It holds the playlist a screen hands it (the same object), plays its
 * tracks with one MediaPlayer, takes audio focus, shows a notification while playing and broadcasts every
 * change of state, position, track and now-playing text.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocusState { NoFocus, Focused, CanDuck }

    private static final String BROADCAST = "com.mivorio.dev587431.app639036.broadcast.";
    private static final String EXTRA = "com.mivorio.dev587431.app639036.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final float DUCK_VOLUME = 0.2f;

    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusHelper focusHelper;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** Set while a player is prepared, null otherwise. */
    MediaControl mediaControl;
    /** Where the next start begins, in ms; every playlist hand-over resets it to 0. */
    int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** A playback paused for a passing loss of audio focus resumes when focus returns. */
    private boolean autoPlay;

    /** Records the prepared player's controls before the overridable onPrepared runs. */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaControl = new MediaControl(mp, !currentItem.type.isLiveStream());
            AudioService.this.onPrepared(mp);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        playerType = getPrimaryType();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** The bind intent (action START) reaches onBind only; unknown actions do nothing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    int getPrimaryType() {
        return 0;
    }

    int getSecondaryType() {
        return 1;
    }

    public String getPlayAction() {
        return "com.mivorio.dev587431.app639036.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev587431.app639036.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev587431.app639036.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev587431.app639036.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev587431.app639036.audio.action.NEXT";
    }

    /** Skipping is moving on to the next track. */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return "com.mivorio.dev587431.app639036.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist object itself; the track playing now plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Media loaded: duration and position are valid. */
    public boolean isPrepared() {
        return mediaControl != null;
    }

    /** The track comes from the network rather than from the app. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** The track in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The current track's title, set before Preparing is broadcast; empty when no track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void seekTo(int position) {
        if (mediaControl != null && mediaControl.isActionSupported(MediaControl.MediaAction.SEEK_TO)) {
            mediaControl.seekTo(position);
            onPlaybackProgress(currentItem.uri, position);
        }
    }

    /**
     * Plays the playlist's track at extra.TRACK_INDEX (else the current one, else the first). The track
     * already in the player goes on playing, or resumes when paused.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0) == 0 ? getPrimaryType() : getSecondaryType();
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        if (item.isSameAs(currentItem) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        prepare(new AudioItem(url, url, "", AudioItem.Type.FILE));
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** stayPaused false: the playback resumes when audio focus comes back. */
    void pause(boolean stayPaused) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            autoPlay = !stayPaused;
            stopForeground(true);
            setPlaybackState(PlaybackState.Paused);
            onPlayerPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        autoPlay = false;
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        focusState = AudioFocusState.NoFocus;
        stopForeground(true);
        setNowPlayingText("");
        setPlaybackState(PlaybackState.Stopped);
        onPlayerStopped();
        stopSelf();
    }

    /** Steps on by the playlist's order; at the end with no repeat it stays where it is. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    void rewind() {
        seekTo(0);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /** Shows the text in the foreground notification. */
    void updateNotification(String text) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /** Takes audio focus when it is not held, and sets the volume the focus allows. */
    void refreshState() {
        if (focusState != AudioFocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocusState.Focused;
        }
        applyVolume();
    }

    void startPlayback() {
        refreshState();
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayback();
    }

    /** At the end of a track the playlist's repeat and shuffle modes pick the next, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())
                && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, getCurrentTitle()));
        return true;
    }

    /** Called by the focus helper when another app takes audio focus or gives it back. */
    void onFocusChanged(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = AudioFocusState.Focused;
            if (autoPlay && playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = AudioFocusState.CanDuck;
        } else {
            focusState = AudioFocusState.NoFocus;
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
        applyVolume();
    }

    protected void onPlayerReleased() {
    }

    protected void onPlayerStopped() {
    }

    protected void onPlayerPaused() {
    }

    protected void onPlayerReset() {
    }

    /** A new position in the current track (itemKey: its uri). */
    protected void onPlaybackProgress(String itemKey, long position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) position);
        sendBroadcast(intent);
    }

    /** The player took a new track (itemKey: its uri). */
    protected void onSourceChanged(String itemKey) {
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    /** Low while another app may duck this one, full otherwise. */
    private void applyVolume() {
        if (player != null) {
            float volume = focusState == AudioFocusState.CanDuck ? DUCK_VOLUME : 1f;
            player.setVolume(volume, volume);
        }
    }

    private void resume() {
        autoPlay = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayback();
    }

    /** Loads the item into the player and prepares it; onPrepared starts it. */
    private void prepare(AudioItem item) {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
            mediaControl = null;
            onPlayerReset();
        }
        currentItem = item;
        onSourceChanged(item.uri);
        setNowPlayingText(getCurrentTitle());
        try {
            if (item.isAsset()) {
                String folder = playlist == null ? "" : playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            fail(getString(R.string.unable_to_play, getCurrentTitle()));
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** Stops, then tells the screens why, so the message is what they show last. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaControl = null;
            onPlayerReleased();
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }
}
