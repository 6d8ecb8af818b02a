package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111331ShowTrackInfoRunnable implements Runnable {
    final Audio111331 this$0;
    final AudioItem val$item;

    Audio111331ShowTrackInfoRunnable(Audio111331 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Same outcome as a track-info result with no info: only the item's title and description are
     * kept, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
