package mobi.oneway.sdk;

public enum OnewayPlacementState {
    READY,
    NOT_AVAILABLE
}
