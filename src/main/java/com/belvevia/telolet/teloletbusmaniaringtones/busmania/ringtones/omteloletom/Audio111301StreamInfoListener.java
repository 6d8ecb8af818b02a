/*
 * Receives the outcome of a stream metadata lookup for one item: a result goes on to the owner's
 * showTrackInfo, and a failure may leave its url in the owner's lastBadUrl.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111301StreamInfoListener implements StreamMetadataTask.Listener {
	/**
	 * The item is captured at creation, since neither callback carries it.
	 */
	final Audio111301 owner;
	final AudioItem item;

	Audio111301StreamInfoListener(Audio111301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		// Passes the result on unchanged, together with the captured item.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Only the codes BAD_STATUS_PAGE and NO_STATUS_PAGE keep the uri
		if ((code == StreamMetadataTask.BAD_STATUS_PAGE) || (code == StreamMetadataTask.NO_STATUS_PAGE)) {
			// Any other code leaves lastBadUrl unchanged.
			owner.lastBadUrl = url;
		}
	}
}
