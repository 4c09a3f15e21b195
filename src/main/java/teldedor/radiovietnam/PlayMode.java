/*
 * Two values; name() gives the text stored as the setting.
 */
package teldedor.radiovietnam;

/**
 * How an episode that is not stored yet is played: streamed, or downloaded first. The settings
 * screen stores the name of one of these under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
