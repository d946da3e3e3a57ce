package mobi.oneway.sdk.core;

/** Version and run state of the SDK. */
public final class SdkInfo {
    private static volatile boolean debugMode;
    private static volatile boolean initialized;

    private SdkInfo() {
    }

    public static String getVersion() {
        return "1.0";
    }

    public static void setDebugMode(boolean debugMode) {
        SdkInfo.debugMode = debugMode;
    }

    /** True once the campaign has been fetched and its placement is ready. */
    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        SdkInfo.initialized = initialized;
    }
}
