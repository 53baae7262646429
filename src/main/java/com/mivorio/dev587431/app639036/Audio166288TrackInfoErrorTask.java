package com.mivorio.dev587431.app639036;

import android.widget.Toast;

final class Audio166288TrackInfoErrorTask implements Runnable {
    Audio166288TrackInfoErrorTask(Audio166288 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio166288 this$0;
}
