/*
 * The steps of a playlist manager's load, expand and save. The names are persisted and broadcast,
 * so they are part of the stored format.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

/**
 * The step a playlist manager is in or has ended with. The names are stored (the manager's
 * preferences, key STATUS) and broadcast, and read back with valueOf: do not rename them.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
