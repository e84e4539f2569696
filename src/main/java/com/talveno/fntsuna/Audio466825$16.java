package com.talveno.fntsuna;

/**
 * Only codes -3 and -1 record the path in lastBadHtml; any other code leaves the previous value in
 * place.
 */
final class Audio466825$16 implements AudioResultTask.ResultListener {
    final Audio466825 outer;
    final AudioItem item;

    Audio466825$16(Audio466825 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio466825.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onPathReady(String path, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = path;
        }
    }
}
