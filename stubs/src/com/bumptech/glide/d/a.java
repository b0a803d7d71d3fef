// Stand-in for the Glide image library's module API (the options interface under its obfuscated name
// com.bumptech.glide.d.a), written for this build. Glide is not used to load images in this app.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    /** Applies options to the builder. */
    void a(GlideBuilder builder);
}
