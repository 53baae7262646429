/*
 * Checks how FallbackManager's static currentFallbackIndex moves as fallbacks are requested, read
 * through reflection. The field is static, so its value persists across instances and tests, and
 * the test resets it first.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackManagerTest {

    private static int fallbackIndex() throws Exception {
        Field f = FallbackManager.class.getDeclaredField("currentFallbackIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void searchWithNoNetworkShowsNothingAndResetStartsOver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adSlot = new FrameLayout(activity);
        FallbackManager manager = new FallbackManager();
        // Reset first, because the index is static and a value from an earlier run would remain.
        manager.resetFallbackIndex();

        manager.getNextFallbackNetwork(activity, adSlot);
        manager.getNextFallbackNetwork(activity, adSlot);
        assertEquals(0, adSlot.getChildCount());
        // Each call with a container advances the index by one and adds no view to the slot.
        assertEquals(2, fallbackIndex());

        manager.getNextFallbackNetwork(activity, null);
        // A null container leaves the index unchanged.
        assertEquals(2, fallbackIndex());

        manager.resetFallbackIndex();
        assertEquals(0, fallbackIndex());
    }
}
