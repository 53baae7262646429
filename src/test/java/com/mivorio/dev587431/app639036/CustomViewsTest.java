/*
 * Checks that SlidingPanel and TintableImageView take their settings from XML attributes built
 * with Robolectric, and that setTintList replaces or clears the tint. Private view fields are read
 * through a reflection helper.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared on a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void slidingPanelTakesItsDurationAndFadeAnimation() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slidingPanelDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        assertEquals(750, field(panel, "duration"));
        Animation fade = (Animation) field(panel, "fadeAnimation");
        assertNotNull(fade);
        // The fade lasts 300 ms even when the panel's duration is set to 750.
        assertEquals(300, fade.getDuration());

        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // With no attribute the duration falls back to 300.
        assertEquals(300, field(plain, "duration"));
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndSetTintList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColorList, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ColorDrawable(0xff000000));
        // The attribute's color is applied as an SRC_IN color filter.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setTintList(ColorStateList.valueOf(0xffff0000), PorterDuff.Mode.MULTIPLY);
        // An explicit tint list replaces both the color and the mode.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY), view.getColorFilter());

        // A null tint list removes the filter entirely.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
