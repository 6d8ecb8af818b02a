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
    public final void onFailure(String radioURL, int error) {
    	// Only error codes -3 and -1 record the URL in lastFailedUrl; other errors are ignored.
    	if (error == -3 || error == -1) {
    		this.target.lastFailedUrl = radioURL;
    	}
    }
    
    TrackSelectionListener(Audio111334 target, AudioItem item) {
        this.target = target;
        this.item = item;
    }
}
