package com.mivorio.dev587431.app639036;

/** States of an interstitial ad, as InterstitialHelperBase.getState() reports them. */
final class InterstitialState {
    static final int REQUESTED = 0;
    static final int SHOWING = 1;
    static final int DISPLAYED = 2;
    static final int DISMISSED = 3;

    private InterstitialState() {
    }
}
