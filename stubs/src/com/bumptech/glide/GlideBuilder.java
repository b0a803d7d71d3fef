// Stand-in for the Glide image library's module API (GlideBuilder), written for this build. Glide is not
// used to load images in this app; this only lets GlideConfiguration compile.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    /** The decode format for bitmaps. */
    public DecodeFormat g;
}
