/*
 * Receives the result of deleting a merged cache file; it keeps the service and the file path but
 * takes no action on either outcome.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom.FileDeleteTask.DeleteResultListener;

final class MergeDeleteListener implements DeleteResultListener {

    final AudioCacheService service;
    final String path;

    MergeDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result) {
        // nothing to do
    }
}
