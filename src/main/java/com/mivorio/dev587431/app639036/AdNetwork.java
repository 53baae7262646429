package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network of the custom mediation; FallbackManager asks the next one when a network has no ad.
 */
public abstract class AdNetwork {
    FallbackListener listener;
    boolean fallbackEnabled;

    public abstract boolean tryShowAt(Activity activity, ViewGroup parent, int position);

    protected abstract boolean tryShow(Activity activity, View view);

    protected abstract boolean isLoaded();

    protected abstract int getTimeout();

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
