/*
 * Passes the result of a StreamMetadataTask for one AudioItem back to the owning activity. On
 * metadata it hands both the item and the metadata to showTrackInfo. On failure it may store the
 * failing url in lastBadUrl.
 */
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
        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE keep the uri; other codes leave lastBadUrl alone.
        if (code == StreamMetadataTask.BAD_STATUS_PAGE || code == StreamMetadataTask.NO_STATUS_PAGE) {
            owner.lastBadUrl = url;
        }
    }
}
