// Stand-in base of the ad networks whose SDKs can't be had here: a network that never has an ad to show.
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

abstract class SilentAdNetwork extends AdNetwork {
    @Override
    public final boolean tryShowAt(Activity activity, ViewGroup parent, int position) {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity activity, View view) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final int getTimeout() {
        return 0;
    }
}
