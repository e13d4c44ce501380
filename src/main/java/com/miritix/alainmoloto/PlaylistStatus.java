/*
 * Fourteen states covering loading, expanding and saving, their errors and cancellations, and
 * freshness (STALE, FRESH) or NOT_FOUND.
 */
package com.miritix.alainmoloto;

/**
 * What a playlist manager is doing or last did. Stored by name in the managers' preferences, so
 * the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
