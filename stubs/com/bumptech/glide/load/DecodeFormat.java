/*
 * Stand-in for Glide's DecodeFormat: only the value this app's Glide module sets.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    /**
     * Glide's DecodeFormat also has PREFER_RGB_565.
     */
    PREFER_ARGB_8888
}
