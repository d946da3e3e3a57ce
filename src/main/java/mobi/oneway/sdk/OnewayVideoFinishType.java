package mobi.oneway.sdk;

public enum OnewayVideoFinishType {
    /** The video played to its end. */
    COMPLETED,
    /** The ad was left before the end (Back). */
    SKIPPED,
    /** The player could not play the video. */
    ERROR
}
