/*
 * Holds one ad's fields, filled by the two static factories and then read by the views. fromBid
 * copies every known key of a JSON object, falling back mostly to the same defaults the field
 * initializers use. fromNusoap cuts the first ad element out of an XML string and fills only id,
 * type, text, image URLs, base URL, HTML, size and click URL, so the rest keep their initializer
 * values. After parsing, the views write the display size and touch points back through the
 * setters.
 */
package com.welretia.cn.sub.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ad as the ad server describes it. Filled by the BID answer (JSON, see fromBid) or by the
 * nusoap answer (XML, see fromNusoap); the views read it and note the touch points on it.
 */
public class AdData {
    private String adId;
    /** Kind of creative; 4 is HTML for every view (see README for the values per view). */
    private Integer type = Integer.valueOf(0);
    private String adTitle, adSubtitle, adText, html;
    /**
     * baseUrl starts non-null and both factories keep it so, so prefixing it to a relative image
     * URL, as the interstitial does, never inserts the text null.
     */
    private String imageUrl, imageUrls, baseUrl = "", iconUrl, adLogoUrl, adIconUrl, clickUrl;
    private Integer clickType = Integer.valueOf(0), actionType = Integer.valueOf(0), buttonType = Integer.valueOf(0);
    private String titleColor, subtitleColor, backgroundColor, actionColor, titleBackground;
    private Integer width = Integer.valueOf(0), height = Integer.valueOf(0);
    private String clickArea, cacheKey;
    /**
     * fromNusoap never sets these, so a nusoap ad always has delayTime 0, showTime 5, layoutType 0
     * and logoType 0.
     */
    private Integer delayTime = Integer.valueOf(0), showTime = Integer.valueOf(5), layoutType = Integer.valueOf(0), logoType = Integer.valueOf(0);
    /**
     * Empty arrays rather than null, and strings() also yields an empty array for a missing key,
     * so the tracker lists can be looped over without a null check.
     */
    private String[] impressionUrls = new String[0], clickTrackUrls = new String[0];
    /**
     * Stamped when the object is constructed, which is when a factory parses the answer.
     */
    private long receiveTime = System.currentTimeMillis();
    /**
     * No default: these stay null until a view sets them, so unboxing a getter result before that
     * throws NullPointerException.
     */
    private Integer displayWidth, displayHeight, clickWidth, clickHeight;
    private Integer iconWidth = Integer.valueOf(0), iconHeight = Integer.valueOf(0);
    /**
     * -1 marks a coordinate no touch has recorded yet; the interstitial sets down on ACTION_DOWN
     * and up on ACTION_UP.
     */
    private Integer downX = Integer.valueOf(-1), downY = Integer.valueOf(-1), upX = Integer.valueOf(-1), upY = Integer.valueOf(-1);

    /** One ad of the BID answer: {"adId":..,"type":..,"imageUrls":..,"impressionUrls":[..],..}. */
    public static AdData fromBid(JSONObject o) {
        AdData ad = new AdData();
        ad.adId = o.optString("adId", null);
        ad.type = Integer.valueOf(o.optInt("type", 0));
        ad.adTitle = o.optString("adTitle", null);
        ad.adSubtitle = o.optString("adSubtitle", null);
        ad.adText = o.optString("adText", null);
        ad.html = o.optString("html", null);
        ad.imageUrl = o.optString("imageUrl", null);
        ad.imageUrls = o.optString("imageUrls", null);
        ad.baseUrl = o.optString("baseUrl", "");
        ad.iconUrl = o.optString("iconUrl", null);
        ad.adLogoUrl = o.optString("adLogoUrl", null);
        ad.adIconUrl = o.optString("adIconUrl", null);
        ad.clickUrl = o.optString("clickUrl", null);
        ad.clickType = Integer.valueOf(o.optInt("clickType", 0));
        ad.actionType = Integer.valueOf(o.optInt("actionType", 0));
        ad.buttonType = Integer.valueOf(o.optInt("buttonType", 0));
        ad.titleColor = o.optString("titleColor", null);
        ad.subtitleColor = o.optString("subtitleColor", null);
        ad.backgroundColor = o.optString("backgroundColor", null);
        ad.actionColor = o.optString("actionColor", null);
        ad.titleBackground = o.optString("titleBackground", null);
        ad.width = Integer.valueOf(o.optInt("width", 0));
        ad.height = Integer.valueOf(o.optInt("height", 0));
        ad.clickArea = o.optString("clickArea", null);
        // Falls back to the ad id, which is itself null when the answer has no adId.
        ad.cacheKey = o.optString("cacheKey", ad.adId);
        ad.delayTime = Integer.valueOf(o.optInt("delayTime", 0));
        ad.showTime = Integer.valueOf(o.optInt("showTime", 5));
        ad.layoutType = Integer.valueOf(o.optInt("layoutType", 0));
        ad.logoType = Integer.valueOf(o.optInt("logoType", 0));
        ad.impressionUrls = strings(o.optJSONArray("impressionUrls"));
        ad.clickTrackUrls = strings(o.optJSONArray("clickTrackUrls"));
        ad.iconWidth = Integer.valueOf(o.optInt("iconWidth", 0));
        ad.iconHeight = Integer.valueOf(o.optInt("iconHeight", 0));
        return ad;
    }

    /** The ad of a nusoap answer: &lt;response&gt;&lt;ad&gt;&lt;type&gt;..&lt;/type&gt;..&lt;/ad&gt;&lt;/response&gt;; null without one. */
    public static AdData fromNusoap(String xml) {
        // Only the first ad element is read and any later ones are ignored; without one the caller
        // gets null rather than an empty AdData.
        String body = tag(xml, "ad");
        if (body == null) {
            return null;
        }
        AdData ad = new AdData();
        ad.adId = tag(body, "adId");
        // A missing or non-numeric type becomes 0 through number(), so it never reads as the HTML
        // type 4.
        ad.type = Integer.valueOf(number(tag(body, "type")));
        ad.adText = tag(body, "adText");
        ad.imageUrls = tag(body, "imageUrls");
        ad.baseUrl = tag(body, "baseUrl") == null ? "" : tag(body, "baseUrl");
        ad.html = tag(body, "html");
        ad.width = Integer.valueOf(number(tag(body, "width")));
        ad.height = Integer.valueOf(number(tag(body, "height")));
        ad.clickUrl = tag(body, "clickUrl");
        // Keys this branch skips keep their initializers, e.g. adTitle and cacheKey null and the
        // tracker arrays empty.
        return ad;
    }

    // the client stripped line breaks and kept "&amp;" as "#$amp;" before parsing: restore it here
    private static String tag(String xml, String name) {
        // The non-greedy group stops at the first closing tag, e.g. "<type>4</type><type>7</type>"
        // gives "4"; as dot does not match a line break, a value spread over lines is not found.
        // The name goes into the pattern unescaped.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        if (!m.find()) {
            return null;
        }
        // The ampersand marker is replaced last, so text holding an escaped entity such as
        // "#$amp;lt;" ends as the literal "&lt;" instead of being decoded twice to "<".
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("#$amp;", "&");
    }

    private static int number(String s) {
        try {
            // Padded digits parse after trim, e.g. " 12 " gives 12; null, empty or non-numeric
            // text, or a number outside int range, gives 0.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String[] strings(JSONArray a) {
        // Sized from the JSON array, or 0 when the key is absent; optString turns non-string items
        // into their text.
        String[] s = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < s.length; i++) {
            s[i] = a.optString(i);
        }
        return s;
    }

    public String getAdId() { return adId; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
    public String getAdTitle() { return adTitle; }
    public String getAdSubtitle() { return adSubtitle; }
    public String getAdText() { return adText; }
    public String getHtml() { return html; }
    public String getImageUrl() { return imageUrl; }
    public String getImageUrls() { return imageUrls; }
    public String getBaseUrl() { return baseUrl; }
    public String getIconUrl() { return iconUrl; }
    public String getAdLogoUrl() { return adLogoUrl; }
    public String getAdIconUrl() { return adIconUrl; }
    public String getClickUrl() { return clickUrl; }
    public Integer getClickType() { return clickType; }
    public Integer getActionType() { return actionType; }
    public Integer getButtonType() { return buttonType; }
    public String getTitleColor() { return titleColor; }
    public String getSubtitleColor() { return subtitleColor; }
    public String getBackgroundColor() { return backgroundColor; }
    public String getActionColor() { return actionColor; }
    public String getTitleBackground() { return titleBackground; }
    public Integer getWidth() { return width; }
    public Integer getHeight() { return height; }
    public String getClickArea() { return clickArea; }
    public String getCacheKey() { return cacheKey; }
    public Integer getDelayTime() { return delayTime; }
    public Integer getShowTime() { return showTime; }
    public Integer getLayoutType() { return layoutType; }
    public Integer getLogoType() { return logoType; }
    public String[] getImpressionUrls() { return impressionUrls; }
    public String[] getClickTrackUrls() { return clickTrackUrls; }
    public long getReceiveTime() { return receiveTime; }
    public Integer getDisplayWidth() { return displayWidth; }
    public void setDisplayWidth(Integer displayWidth) { this.displayWidth = displayWidth; }
    public Integer getDisplayHeight() { return displayHeight; }
    public void setDisplayHeight(Integer displayHeight) { this.displayHeight = displayHeight; }
    public void setClickWidth(Integer clickWidth) { this.clickWidth = clickWidth; }
    public void setClickHeight(Integer clickHeight) { this.clickHeight = clickHeight; }
    public Integer getDownX() { return downX; }
    public void setDownX(Integer downX) { this.downX = downX; }
    public Integer getDownY() { return downY; }
    public void setDownY(Integer downY) { this.downY = downY; }
    public Integer getUpX() { return upX; }
    public void setUpX(Integer upX) { this.upX = upX; }
    public Integer getUpY() { return upY; }
    public void setUpY(Integer upY) { this.upY = upY; }
    /** Size of the icon (iconUrl), as the BID answer gives it (native ads). */
    public Integer getIconWidth() { return iconWidth; }
    public Integer getIconHeight() { return iconHeight; }
}
