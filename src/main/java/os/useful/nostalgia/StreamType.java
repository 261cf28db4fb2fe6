/*
 * Its only value doubles as the default PodcastPreferences returns when no type is stored.
 */
package os.useful.nostalgia;

/**
 * How remote tracks are played; STREAM plays them as they arrive.
 */
public enum StreamType {
    STREAM
}
