package com.mivorio.dev137436.app217442;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Raises Glide's decode quality to full ARGB_8888 colour.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Takes more memory per bitmap than the default format, in exchange for smoother
        // gradients.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
