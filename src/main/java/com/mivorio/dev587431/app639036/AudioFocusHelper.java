/*
 * Wraps AudioManager focus calls for AudioService. requestFocus asks for lasting focus on a stream
 * and reports whether it was granted at once, and each reported focus change is forwarded to the
 * service's onFocusChanged. Request and release both pass this object, which matches them.
 */
package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.media.AudioManager;

/** Takes and gives back audio focus for the player and tells it when another app takes focus. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onFocusChanged(focusChange);
    }
}
