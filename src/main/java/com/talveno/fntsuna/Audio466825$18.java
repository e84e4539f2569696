package com.talveno.fntsuna;

final class Audio466825$18 implements Runnable {
    final Audio466825 outer;
    final AudioItem item;

    Audio466825$18(Audio466825 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Opens the track-info dialog with only the item's title and description. Artist, album, year
     * and shoutcast are blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio466825.clearLoadingState(outer);
        Audio466825.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio466825.applyTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
