package mobi.oneway.sdk.event;

/** What AdShowActivity reports to EventHub. */
public enum LifecycleEvent {
    ON_CREATE,
    ON_RESTORE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY,
    ON_STORE_CLOSE,
    KEY_DOWN
}
