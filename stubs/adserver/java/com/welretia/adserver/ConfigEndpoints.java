/*
 * STAND-IN part of the ad server: the place-key configs that AdConfigLoader fetches, and the
 * reports and tracking hits it sends (printed and logged by AdServer like every request).
 */
package com.welretia.adserver;

import java.nio.charset.StandardCharsets;

/**
 * GET /adview/config?keys=a,b&amp;suffix=_banner: a JSON array with data/config/&lt;key&gt;&lt;suffix&gt;.json
 * of each key asked that has one, "{server}" replaced by this server's host:port (the nusoap host
 * of the rations' key2). GET /adview/report and /adview/tracking: answered with what they carry.
 */
public class ConfigEndpoints implements AdServer.Handler {
    @Override
    public AdServer.Response handle(AdServer server, AdServer.Request r) throws Exception {
        if (r.path.equals("/adview/config")) {
            String suffix = r.param("suffix", "");
            StringBuilder out = new StringBuilder("[");
            for (String key : r.param("keys", "").split(",")) {
                byte[] data = key.matches("[\\w.-]+") ? server.readData("config/" + key + suffix + ".json") : null;
                if (data != null) {
                    out.append(out.length() == 1 ? "" : ",").append(new String(data, StandardCharsets.UTF_8).trim());
                }
            }
            String host = server.baseUrl().substring("http://".length());
            return AdServer.Response.text("application/json", out.append("]").toString().replace("{server}", host));
        }
        if (r.path.equals("/adview/report") || r.path.equals("/adview/tracking")) {
            return AdServer.Response.text("application/json", "{\"received\":\"" + r.path.substring(8) + "\",\"params\":\""
                    + r.params.toString().replace("\"", "'") + "\"}");
        }
        return null;
    }
}
