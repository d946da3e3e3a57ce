package mobi.oneway.sdk;

/**
 * The app's callbacks. OnewaySdk and the ad activity call them on the UI thread, except the
 * argument errors of init, which arrive on the caller's thread.
 */
public interface OnewaySdkListener {
    void onSdkError(OnewaySdkError error, String message);

    void onAdStart(String placementId);

    void onAdReady(String placementId);

    void onAdFinish(String placementId, OnewayVideoFinishType finishType);
}
