package mobi.oneway.sdk.setup;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.OnewaySdkListener;
import mobi.oneway.sdk.core.PlacementManager;
import mobi.oneway.sdk.core.SdkConfig;
import mobi.oneway.sdk.core.SdkInfo;
import mobi.oneway.sdk.util.SdkLogger;
import mobi.oneway.sdk.util.UiExecutor;

/**
 * Registers the ports and fetches the app's campaign from OneWay's ad service, on its own thread.
 * GET {WELRETIA_ONEWAY_SERVER}/oneway/campaign?appId=ID answers {"placementId":..,"videoUrl":..}.
 * Then the placement is ready, the SDK initialised and the listener gets onAdReady; a failure
 * (server not reached, unknown app id) ends in onSdkError(INITIALIZE_FAILED).
 */
public final class ServiceRegistry {
    private ServiceRegistry() {
    }

    public static void register(ClassList classList) {
        SdkLogger.info("Oneway Sdk registering " + classList.getClasses().length + " ports");
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadCampaign();
            }
        }).start();
    }

    private static void loadCampaign() {
        try {
            URL url = new URL(SdkConfig.getServerUrl() + "/oneway/campaign?appId=" + URLEncoder.encode(SdkConfig.getAppId(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            String body = read(status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + body);
            }
            JSONObject campaign = new JSONObject(body);
            final String placementId = campaign.getString("placementId");
            PlacementManager.setReady(placementId, campaign.getString("videoUrl"));
            SdkInfo.setInitialized(true);
            SdkLogger.info("Oneway Sdk ready, placement " + placementId);
            final OnewaySdkListener listener = SdkConfig.getListener();
            if (listener != null) {
                UiExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdReady(placementId);
                    }
                });
            }
        } catch (Exception e) {
            SdkLogger.exception("init Oneway Sdk: campaign not loaded", e);
            final OnewaySdkListener listener = SdkConfig.getListener();
            final String message = "init Oneway Sdk: campaign not loaded: " + e;
            if (listener != null) {
                UiExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSdkError(OnewaySdkError.INITIALIZE_FAILED, message);
                    }
                });
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
