package com.mivorio.dev587431.app639036;

import android.media.MediaPlayer;

/** The controls of a prepared player: what it supports and where it seeks. */
class MediaControl {

    enum MediaAction { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    /** A live stream has no fixed timeline, so it cannot seek. */
    MediaControl(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    boolean isActionSupported(MediaAction action) {
        return action == MediaAction.SEEK_TO && seekable;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
