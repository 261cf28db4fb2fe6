/*
 * Each of the three steps has an in-progress value followed by its possible outcomes. Only loading
 * tells FRESH, STALE and NOT_FOUND apart.
 */
package os.useful.nostalgia;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE got to.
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
