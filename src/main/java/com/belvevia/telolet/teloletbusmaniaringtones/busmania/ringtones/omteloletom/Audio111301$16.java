package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111301$16 implements DialogHost.ResultListener {
	final Audio111301 owner;
	final AudioItem item;

	Audio111301$16(Audio111301 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		// Passes the result on unchanged, together with the captured item.
		Audio111301.access$3300(owner, item, result);
	}

	@Override
	public final void onStatus(String message, int flags) {
		// Only the codes -3 and -1 keep the message
		if ((flags == -3) || (flags == -1)) {
			// Any other flag value leaves lastMetadataHtml unchanged.
			owner.lastMetadataHtml = message;
		}
	}
}
