/*
 * Stand-in for Glide's module interface, under the name this app's Glide module implements:
 * Glide hands each module named in the manifest its builder through a(GlideBuilder).
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /**
     * Glide's GlideModule.applyOptions also takes a Context.
     */
    void a(GlideBuilder builder);
}
