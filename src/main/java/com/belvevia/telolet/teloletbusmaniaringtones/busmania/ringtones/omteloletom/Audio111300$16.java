package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

final class Audio111300$16 implements StreamMetadataTask.Listener
{
    final AudioItem item;
    final Audio111300 activity;

    Audio111300$16(Audio111300 audio111300, AudioItem item)
    {
        this.activity = audio111300;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Codes -3 and -1 both store the text, with -3 falling through to -1. Every other code is
        // ignored.
        switch (i)
		{
			case -3:
				activity.lastBadUrl = s;
			case -1:
				activity.lastBadUrl = s;
		}
    }
}
