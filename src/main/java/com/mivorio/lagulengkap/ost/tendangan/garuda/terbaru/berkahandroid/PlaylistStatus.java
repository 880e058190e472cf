/*
 * Each step has an in-progress value (LOADING, EXPANDING, SAVING) followed by its outcome values.
 * UNKNOWN belongs to no step.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE, kept by name in the manager's
 * preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
