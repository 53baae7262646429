/*
 * Callbacks that reset a fallback index and move to the next fallback network.
 */
package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.view.View;

interface FallbackListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View view);
}
