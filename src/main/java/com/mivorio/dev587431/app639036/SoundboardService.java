/*
 * A playback service for a soundboard. It supplies the type codes and action strings the
 * AudioService base uses and leaves the player lifecycle hooks empty. Start intents are dispatched
 * by action to the inherited controls. Playing while a sound is already playing first seeks back
 * to 0, then delegates to the base play, so the sound restarts instead of layering. When
 * preparation finishes, it marks the state Playing, updates the notification with the title, and
 * then starts playback.
 */
package com.mivorio.dev587431.app639036;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final int getPrimaryType() { return 1; }

    @Override
    final int getSecondaryType() { return 2; }

    @Override
    public final String getPlayAction() { return "com.mivorio.dev587431.app639036.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev587431.app639036.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev587431.app639036.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev587431.app639036.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev587431.app639036.soundboard.action.REWIND"; }

    @Override
    final void refreshState()
    {
        // Focus is requested on the music stream only when not already focused and a helper
        // exists; the state becomes Focused only if the request is granted, otherwise it is left
        // unchanged.
        if ((focusState != AudioFocusState.Focused) && (focusHelper != null) && (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
            focusState = AudioFocusState.Focused;
    }

    /**
     * These lifecycle, progress and source callbacks do nothing here, so this subclass tracks no
     * per-item position or source.
     */
    @Override
    protected final void onPlayerReleased() {}

    @Override
    protected final void onPlayerStopped() {}

    @Override
    protected final void onPlayerPaused() {}

    @Override
    protected final void onPlayerReset() {}

    @Override
    protected final void onPlaybackProgress(String itemKey, long position) {}

    @Override
    protected final void onSourceChanged(String itemKey) {}

    @Override
    final void play(Intent intent)
    {
        // The seek happens only when the current control reports SEEK_TO support; otherwise play
        // proceeds without rewinding.
        if ((playbackState == PlaybackState.Playing) && (mediaControl != null) && mediaControl.isActionSupported(MediaControl.MediaAction.SEEK_TO))
            mediaControl.seekTo(0); // Restart the sound instead of playing over itself
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification is updated, and playback starts last; the text
        // is the current title followed by the localized playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches, does nothing.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev587431.app639036.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.mivorio.dev587431.app639036.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.mivorio.dev587431.app639036.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.mivorio.dev587431.app639036.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.mivorio.dev587431.app639036.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.mivorio.dev587431.app639036.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.mivorio.dev587431.app639036.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.mivorio.dev587431.app639036.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }
}
