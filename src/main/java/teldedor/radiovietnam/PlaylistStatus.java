/*
 * Names the phases of a playlist manager's work and their outcomes: loading a saved playlist,
 * expanding it and saving it, each with an error state, and loading and expanding with a cancelled
 * one.
 */
package teldedor.radiovietnam;

/**
 * What a playlist manager is doing or last did. The managers store the name in their preferences
 * and send it as the STATUS extra, and readers get it back with valueOf, so a renamed constant
 * breaks stored values.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, and young enough. */
    FRESH,
    /** Loaded, but older than the age asked for. */
    STALE,
    /** No saved file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    /** No playlist to expand, or a feed could not be read. */
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
