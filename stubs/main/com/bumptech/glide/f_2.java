// Stand-in for Glide's builder (com.bumptech.glide.GlideBuilder) under the obfuscated name the app was built
// against, which no registry serves: field g is its decode-format slot.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
