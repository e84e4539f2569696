/*
 * Lists the stages a playlist goes through, which are loading, expanding and saving, each with its
 * outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.talveno.fntsuna;

/**
 * The playlist manager's status; stored by name, so the names stay as they are.
 */
enum PlaylistStatus {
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
