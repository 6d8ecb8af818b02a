package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300StreamInfoListener implements StreamMetadataTask.Listener
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300StreamInfoListener(Audio111300 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Codes -3 and -1 both store the url, with -3 falling through to -1. Every other code is
        // ignored.
        switch (code)
		{
			case -3:
				activity.lastBadUrl = url;
			case -1:
				activity.lastBadUrl = url;
		}
    }
}
