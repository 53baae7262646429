/*
 * Base for interstitial helpers that links showing an interstitial to a callback that runs when it
 * closes. Subclasses report the state and do the actual showing. The dismiss methods then decide
 * whether the stored callback runs. Each path ends by calling AdManager.onInterstitialFinished. A
 * separate static broadcast receiver fills the shared static fields: when a paused-state broadcast
 * arrives while awaitingItem is set, it records the current audio item.
 */
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static AudioItem currentItem = null;
    static boolean awaitingItem = false;
    static boolean isPaused = false;

    static Context context;

    boolean ready = true;
    private Runnable pendingAction;

    /**
     * Shared by every instance, so at most one receiver is registered through this class at a
     * time.
     */
    private static AudioServiceReceiver receiver = null;

    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // No need to do anything here.
                ex.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver call can create
            // and register a new receiver.
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later dismiss cannot run the same callback a second time.
            pendingAction = null;
        }
    }

    /*
    Stores the Runnable to be executed once the interstitial is done.
    If no interstitial was shown, the Runnable is executed right away and false is returned.
     */
    public final boolean show(Activity activity, Runnable onDismiss) {
        // Replaces any callback left over from an earlier show call that never ran.
        pendingAction = onDismiss;

        if (getState() == InterstitialState.DISMISSED) {
            // Already dismissed, so run the pending action right away.
            runPendingAction();

            AdManager.onInterstitialFinished();
            return false;
        }

        boolean didShow = tryShow(activity);

        // A REQUESTED state counts as not shown even when tryShow returned true. In that case the
        // callback runs at once but the method still returns true.
        if (!didShow || getState() == InterstitialState.REQUESTED) {
            // Nothing is on screen, so the caller must not be kept waiting.
            runPendingAction();

            AdManager.onInterstitialFinished();
        }

        return didShow;
    }

    protected abstract boolean isReadyFor(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isLoaded();

    protected void onAdShown(Activity activity) { /* do nothing */ }

    protected final void dismiss() {
        // Runs the callback only when the ad was SHOWING or DISPLAYED. AdManager is told the
        // interstitial finished in every case.
        if (getState() == InterstitialState.SHOWING || getState() == InterstitialState.DISPLAYED) {
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }

    protected final void dismissQuietly() {
        // Stricter than dismiss: a SHOWING state does not run the callback, only DISPLAYED does.
        if (getState() == InterstitialState.DISPLAYED) {
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }

    protected abstract int getState();

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev587431.app639036.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;

            String stateString = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.STATE");
            // The state extra is matched against PlaybackState constant names, and only Paused
            // changes the shared fields.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Paused:
                    if (awaitingItem) {
                        // this is what we successfully paused to.
                        currentItem = intent.getParcelableExtra("com.mivorio.dev587431.app639036.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
