package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class AudioItemSelectionListener implements StreamMetadataTask.Listener {
    final Audio111296 audio;
    final AudioItem item;
    
    AudioItemSelectionListener(Audio111296 audioInstance, AudioItem audioItem)
    {
        audio = audioInstance;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only which values -3 and -1 record the HTML; any other value leaves lastBadUrl
        // unchanged.
        if((code != -3)
        && (code != -1)) return;

        audio.lastBadUrl = url;
    }
}
