package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class AudioItemListener implements StreamMetadataTask.Listener {

    final Audio111343 owner;
    final AudioItem item;

    AudioItemListener(Audio111343 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailure(String s, int i) {
        // Only results -3 and -1 keep the text. Any other result leaves lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
