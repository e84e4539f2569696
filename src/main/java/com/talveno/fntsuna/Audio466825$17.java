package com.talveno.fntsuna;

final class Audio466825$17 implements TrackInfoCallback {
    final Audio466825 outer;
    final AudioItem item;

    Audio466825$17(Audio466825 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null info still opens the dialog, with artist, album and year blank. Every field is set
     * before applyTrackInfoFields runs, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio466825.clearLoadingState(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio466825.applyTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio466825.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
