// Stand-in for Glide's options module interface under the obfuscated name the app was built against
// (no registry serves it): the module sets its options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
