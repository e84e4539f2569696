package com.talveno.fntsuna;

import android.widget.Toast;

final class Audio466825$19 implements Runnable {
    final Audio466825 outer;

    Audio466825$19(Audio466825 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
