package com.welretia.cn.sub.obj;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One native ad as the native loader hands it out, made from a BID ad: its texts, its images
 * (imageUrls, comma-separated, each after baseUrl), its icon (baseUrl + iconUrl) and the marks
 * the app shows with it (adLogoUrl, adIconUrl).
 */
public class NativeAdBean {
    private final String adId, title, desc, adLogoFlag, adIconFlag, icon;
    private final List<String> images;
    private final int imageWidth, imageHeight, iconWidth, iconHeight;

    public NativeAdBean(AdData ad) {
        adId = ad.getAdId();
        title = ad.getAdTitle();
        desc = ad.getAdSubtitle();
        adLogoFlag = ad.getAdLogoUrl();
        adIconFlag = ad.getAdIconUrl();
        if (TextUtils.isEmpty(ad.getImageUrls())) {
            images = null;
        } else {
            images = new ArrayList<String>();
            for (String name : ad.getImageUrls().split(",")) {
                images.add(ad.getBaseUrl() + name.trim());
            }
        }
        imageWidth = ad.getWidth().intValue();
        imageHeight = ad.getHeight().intValue();
        icon = TextUtils.isEmpty(ad.getIconUrl()) ? null : ad.getBaseUrl() + ad.getIconUrl();
        iconWidth = ad.getIconWidth().intValue();
        iconHeight = ad.getIconHeight().intValue();
    }

    public String getAdId() { return adId; }
    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getAdLogoFlag() { return adLogoFlag; }
    public String getAdIconFlag() { return adIconFlag; }
    /** The image URLs, or null when the ad has no image. */
    public List<String> getImages() { return images; }
    /** The first image. */
    public String getImageUrl() { return images == null ? null : images.get(0); }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    /** The icon's URL, or null when the ad has no icon. */
    public String getIcon() { return icon; }
    public String getIconUrl() { return icon; }
    public int getIconWidth() { return iconWidth; }
    public int getIconHeight() { return iconHeight; }
}
