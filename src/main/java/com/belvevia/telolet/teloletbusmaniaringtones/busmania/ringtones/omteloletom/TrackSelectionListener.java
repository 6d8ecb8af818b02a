package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Sends stream metadata for one item back to target.
 */
final class TrackSelectionListener implements StreamMetadataTask.Listener {
    private final Audio111334 target;
    private final AudioItem item;
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.target.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onFailure(String url, int error) {
    	// A stream that could not be reached is not recorded in lastFailedUrl, as that may pass.
    	if (error == StreamMetadataTask.BAD_STATUS_PAGE || error == StreamMetadataTask.NO_STATUS_PAGE) {
    		this.target.lastFailedUrl = url;
    	}
    }
    
    TrackSelectionListener(Audio111334 target, AudioItem item) {
        this.target = target;
        this.item = item;
    }
}
