/*
 * Static entry point to the ad SDK. init checks its arguments, stores the app id, listener and
 * application context, runs a runtime check and, on success, registers the SDK's port classes with
 * ServiceRegistry. Readiness queries require API 9 or later, SdkInfo's initialized state and a
 * playable placement from PlacementManager. showAdVideo either starts a VideoShowTask thread or
 * reports why it cannot, through the listener on the UI thread.
 */
package mobi.oneway.sdk;

import android.app.Activity;
import android.os.Build;

import mobi.oneway.sdk.core.SdkConfig;
import mobi.oneway.sdk.core.PlacementManager;
import mobi.oneway.sdk.core.SdkInfo;
import mobi.oneway.sdk.setup.ClassList;
import mobi.oneway.sdk.setup.RuntimeChecker;
import mobi.oneway.sdk.setup.ServiceRegistry;
import mobi.oneway.sdk.util.UiExecutor;
import mobi.oneway.sdk.util.SdkLogger;
import mobi.oneway.sdk.port.AdPlacement;
import mobi.oneway.sdk.port.Broadcast;
import mobi.oneway.sdk.port.Buffer;
import mobi.oneway.sdk.port.Http;
import mobi.oneway.sdk.port.Intent;
import mobi.oneway.sdk.port.Kit;
import mobi.oneway.sdk.port.MobileInfo;
import mobi.oneway.sdk.port.Monitor;
import mobi.oneway.sdk.port.Network;
import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.port.Resolve;
import mobi.oneway.sdk.port.Store;
import mobi.oneway.sdk.port.Unit;

public final class OnewaySdk {
    public static final  String TAG            = "Oneway";
    /**
     * Set before the runtime check, so any later init call is ignored even if that check failed.
     * Rejected calls for a null activity or an empty app id leave it false.
     */
    private static       boolean _configurationInitialized;
    private static       boolean _debugMode;

    public static boolean getDebugMode() {
        return _debugMode;
    }

    public static OnewaySdkListener getListener() {
        return SdkConfig.getListener();
    }

    private OnewayPlacementState getPlacementState() {
        return isSupported() && isInited() ? PlacementManager.getPlacementState() : OnewayPlacementState.NOT_AVAILABLE;
    }

    /**
     * Returns NOT_AVAILABLE when the device is unsupported, the SDK is not inited, or the id is
     * null.
     */
    private static OnewayPlacementState getPlacementState(String placementId) {
        return isSupported() && isInited() && placementId != null ? PlacementManager.getPlacementState(placementId) : OnewayPlacementState.NOT_AVAILABLE;
    }

    public static String getVersion() {
        return SdkInfo.getVersion();
    }

    /**
     * Prefixes and logs the message. With no listener set, nothing else happens; otherwise the
     * listener is notified on the UI thread through UiExecutor.
     */
    static void handleShowError(String placementId, OnewaySdkError error, String message) {
        message = "Oneway Sdk failed: " + message;
        SdkLogger.error(message);
        OnewaySdkListener listener = SdkConfig.getListener();
        if (listener != null) {
            UiExecutor.execute(new ErrorNotifier(listener, error, message, placementId));
        }

    }

    /**
     * Same as the four-argument form with debug mode off.
     */
    public static void init(Activity activity, String appId, OnewaySdkListener listener) {
        init(activity, appId, listener, false);
    }

    public static void init(Activity activity, String appId, OnewaySdkListener listener, boolean debugMode) {
        // A null or empty app id is reported as INVALID_ARGUMENT and changes no state.
        if (appId != null && appId.length() != 0) {
            String message;
            if (activity == null) {
                SdkLogger.error("init Oneway Sdk fail: null activity");
                if (listener != null) {
                    listener.onSdkError(OnewaySdkError.INVALID_ARGUMENT, "Null activity");
                }

            } else if (_configurationInitialized) {
            } else {
                 _configurationInitialized = true;
                if (debugMode) {
                    message = "Initializing Oneway Sdk " + SdkInfo.getVersion() + " with app id " + appId + " in debug mode";
                } else {
                    message = "Initializing Oneway Sdk " + SdkInfo.getVersion() + "  with app id " + appId + " in release mode";
                }

                SdkLogger.info(message);
                // Debug mode is applied to SdkLogger before the rest of the configuration is
                // stored.
                setDebugMode(debugMode);
                SdkConfig.setAppId(appId);
                SdkConfig.setListener(listener);
                // The application context is stored rather than the activity itself.
                SdkConfig.setApplicationContext(activity.getApplicationContext());
                SdkInfo.setDebugMode(debugMode);
                if (RuntimeChecker.check()) {
                    SdkLogger.info("Oneway Sdk runtime check OK");
                    ClassList classList = new ClassList();
                    // The port classes registered as services with ServiceRegistry after a passing
                    // runtime check.
                    classList.setClasses(new Class[]{Unit.class, Broadcast.class, Buffer.class, Network.class, MobileInfo.class, Monitor.class, Store.class, Kit.class, Http.class, Resolve.class, Player.class, AdPlacement.class, Intent.class});
                    ServiceRegistry.register(classList);
                } else {
                    SdkLogger.error("inti Oneway Sdk : runtime check failed");
                    if (listener != null) {
                        listener.onSdkError(OnewaySdkError.INIT_SANITY_CHECK_FAIL, "intit Oneway Sdk : runtime check failed");
                    }

                }

            }
        } else {
            SdkLogger.error("init Oneway Sdk: empty appId");
            if (listener != null) {
                listener.onSdkError(OnewaySdkError.INVALID_ARGUMENT, "Empty AppId");
            }

        }
    }

    /**
     * Reads SdkInfo's state, which is separate from _configurationInitialized.
     */
    public static boolean isInited() {
        return SdkInfo.isInitialized();
    }

    public static boolean isPlacementAdPlayable() {
        return isSupported() && isInited() && PlacementManager.isAdPlayable();
    }

    public static boolean isPlacementAdPlayable(String placementId) {
        return isSupported() && isInited() && placementId != null && PlacementManager.isAdPlayable(placementId);
    }

    public static boolean isSupported() {
        // API 9 (Gingerbread) or later counts as supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static void setDebugMode(boolean debugMode) {
        _debugMode = debugMode;
        SdkLogger.setDebug(debugMode);
    }

    public static void setListener(OnewaySdkListener listener) {
        SdkConfig.setListener(listener);
    }

    public static void showAdVideo(Activity activity) {
        // Uses PlacementManager's default placement id.
        showAdVideo(activity, PlacementManager.getDefaultPlacementId());
    }

    public static void showAdVideo(Activity activity, String placementId) {
        if (activity == null) {
            handleShowError(placementId, OnewaySdkError.INVALID_ARGUMENT, "Activity must not be null");
            return;
        }
        // A null placementId makes this false and leads to the error path below.
        if (isPlacementAdPlayable(placementId)) {
            SdkLogger.info("Oneway Sdk showing an campaign video by placementId:" + placementId);
            // The activity is stored in SdkConfig before the show thread starts.
            SdkConfig.setActivity(activity);
            (new Thread(new VideoShowTask(activity, placementId))).start();
        } else {
            OnewaySdkError error;
            String message;
            // The cause is chosen in order. An unsupported device and a missing init both report
            // NOT_INITIALIZED, each with its own message. Otherwise the result is SHOW_ERROR; for
            // id "x" the listener gets "Oneway Sdk failed: Placement \"x\" is not ready".
            if (!isSupported()) {
                error = OnewaySdkError.NOT_INITIALIZED;
                message = "device not supported";
            } else if (!isInited()) {
                error = OnewaySdkError.NOT_INITIALIZED;
                message = "Oneway Sdk is not inited";
            } else {
                error = OnewaySdkError.SHOW_ERROR;
                message = "Placement \"" + placementId + "\" is not ready";
            }

            handleShowError(placementId, error, message);
        }
    }
}
