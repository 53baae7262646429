// Stand-in for Glide's builder under the obfuscated name the app was built against, which no registry
// serves: the small options holder that a module's a(f_2) fills (field g, the decode format); the module
// stand-in com.bumptech.glide.d.a puts it on the real GlideBuilder.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
