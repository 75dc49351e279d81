/*
 * Statuses grouped by operation (loading, expanding, saving), each with its outcomes, plus
 * UNKNOWN.
 */
package com.vallanor.bestnasheed2020;

/**
 * The playlist manager's last status.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
