/*
 * Replaces Resources.getStringArray in tests: an array a test stores in the static ARRAYS map
 * under a resource id is returned instead of the app's, and any other id falls through to the real
 * method via a @Direct reflector. ARRAYS is static, so entries stay in effect until a test removes
 * them.
 */
package com.mivorio.dev587431.app639036;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test shadow: string arrays that a test puts here replace the app's resource arrays of the same id. */
@Implements(Resources.class)
public class ShadowTrackArrays extends ShadowResources {

    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    @RealObject
    private Resources resources;

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = ARRAYS.get(id);
        // The clone keeps a caller that edits the returned array from changing the stored one.
        return array != null ? array.clone() : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
