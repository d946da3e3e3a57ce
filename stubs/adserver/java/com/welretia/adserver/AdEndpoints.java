/*
 * STAND-IN part of the ad server: the ad requests of the ad views. BID (POST /bid/<network>?sizeType=
 * <code>, a query-string body) is answered with JSON; nusoap (POST /nusoap/nusoap_agent1.php or
 * _test.php, an XML body) with XML; nusoap reports (/nusoap/nusoap_agent2.php) and BID tracking
 * (/bid/track) are acknowledged. The ads come from data/bid/<kind>.json and data/nusoap/<kind>.json.
 */
package com.welretia.adserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data file maps an app id to its ads: {"app-id": [ad, ...]}; an app id that is missing or has
 * no ads gets no fill. Each ad holds the SDK's AdData fields plus "size" ("WxH"); of the ads whose
 * size is the size asked (else closest in shape to it), one after another is served. "{server}" in an ad is
 * replaced by this server's base URL. The kind of ad comes from the view's size code: 4 spread,
 * 7 instl, any other banner; a request with an ad count (ac, the native loader's) gets up to that
 * many different ads of bid/native.json.
 */
public class AdEndpoints implements AdServer.Handler {
    private final Map<String, Integer> served = new ConcurrentHashMap<>();

    @Override
    public AdServer.Response handle(AdServer server, AdServer.Request r) throws Exception {
        if (r.path.startsWith("/bid/track") || r.path.equals("/nusoap/nusoap_agent2.php")) {
            return AdServer.Response.text("text/plain", "ok " + r.params.get("adId"));
        }
        if (r.path.startsWith("/bid/")) {
            // the query-string body is already in r.params (AdServer parses form bodies)
            String appId = r.param("aid", "");
            // a native request asks for a number of ads (ac): that many different ones from bid/native.json
            int count = r.param("ac", "").matches("\\d+") ? Integer.parseInt(r.param("ac", "")) : 0;
            String file = "bid/" + (count > 0 ? "native" : kind(r.param("sizeType", "0"))) + ".json";
            JSONArray ads = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (JSONObject ad; ids.size() < Math.max(count, 1) && (ad = pick(server, file, appId, r.param("as", ""))) != null
                    && ids.add(ad.optString("adId")); ) {
                String track = server.baseUrl() + "/bid/track?aid=" + appId + "&adId=" + ad.optString("adId") + "&ev=";
                ads.put(ad.put("impressionUrls", new JSONArray().put(track + "imp")).put("clickTrackUrls", new JSONArray().put(track + "click")));
            }
            JSONObject out = new JSONObject();
            if (ads.length() == 0) {
                return AdServer.Response.text("application/json", out.put("res", 0).put("mg", "NO_FILL").toString());
            }
            out.put("res", 1).put("mode", ads.getJSONObject(0).optInt("mode", 0)).put("ads", ads);
            return AdServer.Response.text("application/json", out.toString());
        }
        if (r.path.startsWith("/nusoap/nusoap_agent1")) {
            JSONObject ad = pick(server, "nusoap/" + kind(tag(r.body, "adSizeType")) + ".json", tag(r.body, "appId"), tag(r.body, "adSize"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
            if (ad == null) {
                return AdServer.Response.text("text/xml", xml.append("<status>0</status><message>NO_FILL</message>\n</response>").toString());
            }
            xml.append("<status>1</status>\n<ad>\n");
            for (java.util.Iterator<String> it = ad.keys(); it.hasNext(); ) {
                String name = it.next();
                xml.append("<").append(name).append(">").append(escape(ad.get(name).toString())).append("</").append(name).append(">\n");
            }
            return AdServer.Response.text("text/xml", xml.append("</ad>\n</response>").toString());
        }
        return null;
    }

    private static String kind(String sizeType) {
        return "4".equals(sizeType) ? "spread" : "7".equals(sizeType) ? "instl" : "banner";
    }

    /** The next of the app's ads of size ("WxH"; else closest in shape), or null (no fill). */
    private JSONObject pick(AdServer server, String file, String appId, String size) throws Exception {
        byte[] data = server.readData(file);
        JSONArray ads = data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8)).optJSONArray(appId);
        if (ads == null || ads.length() == 0) {
            return null;
        }
        double asked = ratio(size);
        double best = Double.MAX_VALUE;
        JSONArray fit = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            String adSize = ads.getJSONObject(i).optString("size");
            double d = adSize.equals(size) ? -1 : Math.abs(ratio(adSize) - asked);
            if (d < best - 1e-9) {
                best = d;
                fit = new JSONArray();
            }
            if (Math.abs(d - best) < 1e-9) {
                fit.put(ads.getJSONObject(i));
            }
        }
        int n = served.merge(file + appId + best, 1, Integer::sum) - 1;
        String ad = fit.getJSONObject(n % fit.length()).toString().replace("{server}", server.baseUrl());
        return new JSONObject(ad.replace("\\/", "/"));
    }

    private static double ratio(String size) {
        String[] wh = String.valueOf(size).split("x");
        try {
            return Double.parseDouble(wh[0].trim()) / Double.parseDouble(wh[1].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
