package mobi.oneway.sdk;

public enum OnewaySdkError {
    INVALID_ARGUMENT,
    INIT_SANITY_CHECK_FAIL,
    /** The campaign could not be had from OneWay's ad service. */
    INITIALIZE_FAILED,
    NOT_INITIALIZED,
    SHOW_ERROR
}
