/*
 * Parses the app's manifest for Glide modules and expects exactly one, GlideConfiguration. It then
 * calls Glide's private getDecodeFormat on the singleton through reflection to confirm that the
 * module selected ARGB_8888.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideLoadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        // A private method looked up by name, so the test depends on Glide keeping that name.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }
}
