package mobi.oneway.sdk.event;

/** Who an event is for: UNIT is the port that drives the ad activity. */
public enum EventTarget {
    UNIT
}
