// Stand-in for the ad network SDK this slot of the mediation wraps, which can't be had here: it shows no ad.
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AdNetworkSplash extends AdNetwork {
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
