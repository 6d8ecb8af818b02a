package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class AudioItemSelectionListener implements StreamMetadataTask.Listener {
    final Audio111296 audio;
    final AudioItem item;
    
    AudioItemSelectionListener(Audio111296 activity, AudioItem audioItem)
    {
        audio = activity;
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
        // Only a stream without a usable status page is remembered; one that could not be
        // reached leaves lastBadUrl unchanged.
        if((code != StreamMetadataTask.BAD_STATUS_PAGE)
        && (code != StreamMetadataTask.NO_STATUS_PAGE)) return;

        audio.lastBadUrl = url;
    }
}
