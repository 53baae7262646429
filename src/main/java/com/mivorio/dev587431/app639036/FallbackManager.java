/*
 * Keeps one static slot per ad network, shared by every FallbackManager instance, and passes the
 * activity lifecycle calls on to whichever slots are filled. As a FallbackListener it walks a
 * shared fallback index: resetFallbackIndex sets it to zero, and each getNextFallbackNetwork call
 * advances it and scans the remaining indices for a network to use. A network found this way is
 * linked to this manager, given a view that ViewFinder locates within the network's timeout, and
 * asked to show in it. With testMode false the scan picks no network, so the call only advances
 * the index.
 */
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.view.View;

/**
 * Custom mediation
 */
public final class FallbackManager implements FallbackListener {
    /**
     * Test mode (FOR DEBUGGING ONLY)
     */
    private final static boolean testMode = false;

    /**
     * Logging (FOR DEBUGGING ONLY)
     */
    private final static boolean loggingEnabled = false;


    /**
     * Current adNetwork fallback index
     */
    private static int currentFallbackIndex = 0;

    /**
     * Max adNetwork fallback index
     */
    private static final int maxFallbackIndex = Math.max(testMode ? 1 : 0, 9);

    /**
     * Ad index
     */
    private static int adIndex0 = -1;
    private static int adIndex1 = -1;
    private static int adIndex2 = -1;
    private static int adIndex3 = -1;
    private static int adIndex4 = 0;
    private static int adIndex5 = -1;
    private static int adIndex6 = -1;
    private static int adIndex7 = -1;
    private static int adIndex8 = -1;
    private static int adIndex9 = -1;
    private static int adIndex10 = -1;
    private static int adIndex11 = -1;
    private static int adIndex12 = -1;
    private static int adIndex13 = -1;
    private static int adIndex14 = -1;
    private static int adIndex15 = -1;
    private static int adIndex16 = -1;
    private static int adIndex17 = -1;
    private static int adIndex18 = -1;
    private static int adIndex19 = -1;


    /**
     * Networks
     */
    private static AdNetworkDefault firstNetwork;
    private static AdNetworkVideo secondNetwork;
    private static AdNetworkSplash thirdNetwork;
    private static AdNetworkBanner fourthNetwork;
    private static AdNetworkInterstitial fifthNetwork;
    private static NetworkStubC sixthNetwork;
    private static AdNetworkNative seventhNetwork;
    private static NetworkStubB eighthNetwork;
    private static NetworkStubA ninthNetwork;
    private static AdNetworkRewarded tenthNetwork;

    private static boolean initialized = false;

    /**
     * Lifecycle
     */
    static void notifyCreate(Activity activity) {
        // Forwards onCreate to each non-null network slot, in order from first to tenth; empty
        // slots are skipped, so calling this before any network exists does nothing.
        if (firstNetwork != null) firstNetwork.onCreate(activity);
        if (secondNetwork != null) secondNetwork.onCreate(activity);
        if (thirdNetwork != null) thirdNetwork.onCreate(activity);
        if (fourthNetwork != null) fourthNetwork.onCreate(activity);
        if (fifthNetwork != null) fifthNetwork.onCreate(activity);
        if (sixthNetwork != null) sixthNetwork.onCreate(activity);
        if (seventhNetwork != null) seventhNetwork.onCreate(activity);
        if (eighthNetwork != null) eighthNetwork.onCreate(activity);
        if (ninthNetwork != null) ninthNetwork.onCreate(activity);
        if (tenthNetwork != null) tenthNetwork.onCreate(activity);
    }
    static void onPreload() {
    }
    static void notifyResume(Activity activity) {
        // Same null-checked pass as notifyCreate, for onResume.
        if (firstNetwork != null) firstNetwork.onResume(activity);
        if (secondNetwork != null) secondNetwork.onResume(activity);
        if (thirdNetwork != null) thirdNetwork.onResume(activity);
        if (fourthNetwork != null) fourthNetwork.onResume(activity);
        if (fifthNetwork != null) fifthNetwork.onResume(activity);
        if (sixthNetwork != null) sixthNetwork.onResume(activity);
        if (seventhNetwork != null) seventhNetwork.onResume(activity);
        if (eighthNetwork != null) eighthNetwork.onResume(activity);
        if (ninthNetwork != null) ninthNetwork.onResume(activity);
        if (tenthNetwork != null) tenthNetwork.onResume(activity);
    }
    static void onUnload() {
    }
    static void notifyPause(Activity activity) {
        // Same pass, for onPause; a network created later by getNextFallbackNetwork gets resume
        // and pause calls but never an onCreate that already ran.
        if (firstNetwork != null) firstNetwork.onPause(activity);
        if (secondNetwork != null) secondNetwork.onPause(activity);
        if (thirdNetwork != null) thirdNetwork.onPause(activity);
        if (fourthNetwork != null) fourthNetwork.onPause(activity);
        if (fifthNetwork != null) fifthNetwork.onPause(activity);
        if (sixthNetwork != null) sixthNetwork.onPause(activity);
        if (seventhNetwork != null) seventhNetwork.onPause(activity);
        if (eighthNetwork != null) eighthNetwork.onPause(activity);
        if (ninthNetwork != null) ninthNetwork.onPause(activity);
        if (tenthNetwork != null) tenthNetwork.onPause(activity);
    }
    static void onReset() {
    }

    /**
     * Listener
     */
    @Override
    public final void resetFallbackIndex() {
        // The next getNextFallbackNetwork call then scans from index 1 again; the field is static,
        // so this resets the position for every instance.
        currentFallbackIndex = 0;
    }
    @Override
    public final void getNextFallbackNetwork(Activity activity, View view) {
        // A null view makes the call a no-op: the index is not advanced and nothing is shown.
        if (view != null) {
            AdNetwork nextNetwork = null;
            // The index advances even when no network is found
            for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; ++i) {
                if (testMode) {
                    // In test mode, index 8 maps to fifthNetwork, which is created on first use
                    // and reused after that; storing i moves the shared index to 8. Trace: after a
                    // reset the scan runs i = 1 to 8 and stops, and the next call starts at 9 and
                    // finds nothing.
                    if (i == 8) {
                        currentFallbackIndex = i;
                        if (fifthNetwork == null) fifthNetwork = new AdNetworkInterstitial();
                        nextNetwork = fifthNetwork;
                        break;
                    }
                }
            }
            if (nextNetwork != null) {
                // The chosen network gets this manager as its listener and has its fallback flag
                // set before it is shown.
                nextNetwork.listener = this;
                nextNetwork.fallbackEnabled = true;
            }
            if (nextNetwork != null) {
                // ViewFinder gets the network's own timeout; when it returns null nothing is
                // shown, but the index stays advanced.
                View newAdView = ViewFinder.findView(view, nextNetwork.getTimeout());
                if (newAdView != null) {
                    // The boolean result of tryShow is not checked here.
                    nextNetwork.tryShow(activity, newAdView);
                }
            }
        }
    }
}
