package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class AudioItemListener implements StreamMetadataTask.Listener {

    final Audio111343 owner;
    final AudioItem item;

    AudioItemListener(Audio111343 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only results -3 and -1 keep the text. Any other result leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}
