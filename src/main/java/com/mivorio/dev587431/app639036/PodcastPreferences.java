package com.mivorio.dev587431.app639036;

import android.content.Context;

/** The player type the screens hand their player: nothing in the app offers another, so STREAM. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
