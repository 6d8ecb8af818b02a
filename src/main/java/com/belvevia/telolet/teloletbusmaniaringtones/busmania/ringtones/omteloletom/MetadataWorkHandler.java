/*
 * Callback for a metadata task's outcome, on the main thread; null always means the look-up
 * failed.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * Told on the main thread the outcome of a metadata task. A live stream's task gives its status,
 * or null when it could not be read; the file tasks give StreamMetadata.empty() (null on failure),
 * as a file has no stream status.
 */
public interface MetadataWorkHandler {
    void handleMetadata(StreamMetadata metadata);
}
