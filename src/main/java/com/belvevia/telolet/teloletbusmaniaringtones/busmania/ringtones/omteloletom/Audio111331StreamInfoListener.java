package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111331StreamInfoListener implements StreamMetadataTask.Listener {
    final Audio111331 this$0;
    final AudioItem val$item;

    Audio111331StreamInfoListener(Audio111331 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(val$item, metadata);
    }

    /**
     * Codes -3 and -1 keep the returned HTML on lastBadHtml. Every other code, including -2 and 0,
     * is ignored.
     */
    @Override
    public final void onFailure(String html, int code) {
        switch(code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            case -2:
            case 0:
            default:
        }
    }
}
