/*
 * Stand-in for Glide's builder, under the names this app's Glide module uses: only the decode
 * format field g that the module sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
