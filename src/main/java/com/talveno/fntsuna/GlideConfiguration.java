/*
 * Stores DecodeFormat.PREFER_ARGB_8888 in the g field of the GlideBuilder passed to its single
 * method.
 */
package com.talveno.fntsuna;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Makes Glide decode images as ARGB_8888.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(final GlideBuilder builder)
    {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
