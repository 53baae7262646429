package com.mivorio.dev587431.app639036;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player behind every screen. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocusState { NoFocus, Focused, CanDuck }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
