/*
 * States of a playlist's load, expansion and save, each with its in-progress, result, error and
 * cancel forms, plus UNKNOWN.
 */
package com.daltavik.sholawatnabifulloffline;

/**
 * What the playlist manager is doing or last did; it is kept in preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
