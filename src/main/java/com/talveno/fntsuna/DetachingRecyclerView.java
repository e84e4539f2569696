/*
 * Extends RecyclerView so that leaving the window also clears its adapter, after the superclass
 * has finished its own detach handling.
 */
package com.talveno.fntsuna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views instead of keeping them for a
        // next adapter.
        swapAdapter(null, true);
    }
}
