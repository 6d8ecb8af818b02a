/*
 * Listens to a stream metadata lookup for one item: metadata goes on to the owner's showTrackInfo
 * with that item, and a failure's url is kept only for a bad or missing status page.
 */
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
     * Codes BAD_STATUS_PAGE and NO_STATUS_PAGE keep the failed uri on lastBadUrl. Every other
     * code, including NOT_REACHED and 0, is ignored.
     */
    @Override
    public final void onFailure(String url, int code) {
        switch(code) {
            case StreamMetadataTask.BAD_STATUS_PAGE:
            case StreamMetadataTask.NO_STATUS_PAGE:
                // No break follows, so control falls through the empty cases below and leaves the
                // switch with nothing more done.
                this.owner.lastBadUrl = url;
            case StreamMetadataTask.NOT_REACHED:
            case 0:
            default:
        }
    }
}
