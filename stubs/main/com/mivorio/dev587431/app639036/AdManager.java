// Stand-in for the ad facade (banner, interstitial and session calls into the ad SDKs), which can't be had here: it shows no ad.
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into contentAdLayout. */
    public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void resumeAds() {
    }

    /** Would note that an interstitial is over; safe to call twice. */
    public static void onInterstitialFinished() {
    }
}
