package mobi.oneway.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.oneway.sdk.OnewayPlacementState;

/** The placements of the fetched campaigns: a placement is ready once its video URL is known. */
public final class PlacementManager {
    private static final Map<String, String> videoUrls = new ConcurrentHashMap<String, String>();
    private static volatile String defaultPlacementId;

    private PlacementManager() {
    }

    /** Null until a campaign has been fetched. */
    public static String getDefaultPlacementId() {
        return defaultPlacementId;
    }

    /** Makes the campaign's placement ready and the default one. */
    public static void setReady(String placementId, String videoUrl) {
        videoUrls.put(placementId, videoUrl);
        defaultPlacementId = placementId;
    }

    public static String getVideoUrl(String placementId) {
        return placementId == null ? null : videoUrls.get(placementId);
    }

    public static OnewayPlacementState getPlacementState() {
        return getPlacementState(defaultPlacementId);
    }

    public static OnewayPlacementState getPlacementState(String placementId) {
        return getVideoUrl(placementId) != null ? OnewayPlacementState.READY : OnewayPlacementState.NOT_AVAILABLE;
    }

    public static boolean isAdPlayable() {
        return isAdPlayable(defaultPlacementId);
    }

    public static boolean isAdPlayable(String placementId) {
        return getPlacementState(placementId) == OnewayPlacementState.READY;
    }
}
