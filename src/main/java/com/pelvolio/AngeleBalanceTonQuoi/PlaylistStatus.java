/*
 * Lists the states a playlist's work moves through; because the preference holds the constant's
 * name, renaming or removing a constant changes which stored values still match.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

/**
 * Progress of Audio517825_PlaylistManager's LOAD, EXPAND and SAVE work, stored under its STATUS
 * preference by name.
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
