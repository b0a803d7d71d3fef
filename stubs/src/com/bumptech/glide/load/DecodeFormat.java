// Stand-in for the Glide image library's module API (DecodeFormat), written for this build. Glide is not
// used to load images in this app.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
