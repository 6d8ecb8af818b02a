package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111331StreamInfoListener implements StreamMetadataTask.Listener {
    final Audio111331 owner;
    final AudioItem item;

    Audio111331StreamInfoListener(Audio111331 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    /**
     * Codes -3 and -1 keep the failed uri on lastBadHtml. Every other code, including -2 and 0,
     * is ignored.
     */
    @Override
    public final void onFailure(String url, int code) {
        switch(code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
            case -2:
            case 0:
            default:
        }
    }
}
