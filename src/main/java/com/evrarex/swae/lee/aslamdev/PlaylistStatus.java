package com.evrarex.swae.lee.aslamdev;

/**
 * The steps of a PlaylistManager's load, expand and save. The names are persisted, so renaming
 * one breaks statuses already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
