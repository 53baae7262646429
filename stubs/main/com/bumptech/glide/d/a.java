// Stand-in for Glide's module interface under the obfuscated name the app was built against (no registry
// serves it): it is the real Glide 3.8.0 GlideModule, and applyOptions hands the format that a(f_2) sets on
// to the real GlideBuilder; registerComponents does nothing.
package com.bumptech.glide.d;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        builder.setDecodeFormat(options.g);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
