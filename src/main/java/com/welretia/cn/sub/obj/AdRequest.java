/*
 * Carries the request values an ad view sets one by one through the setters before it builds a
 * query string from the getters. Every field is a boxed type or String that stays null until set,
 * except the two int ad sizes, which start at 0. Several getters read a field under a different
 * name, and some read no field at all.
 */
package com.welretia.cn.sub.obj;

/**
 * What an ad view tells the ad server about the app, the device and the ad it wants. The getters
 * are named by the BID query keys they fill (bi, sv, sy, ...); keys nothing sets go out as "null".
 */
public class AdRequest {
    /**
     * Setters store strings exactly as given, with no trimming or encoding; the query builders
     * wrap values such as appName and userAgent in encode() themselves.
     */
    private String appId, appName, packageName, imei, deviceId, time, osVersion, deviceModel, deviceBrand;
    private String carrierName, carrierCode, latitude, longitude, adSize, lac, cid, screenSize, sign;
    private String userAgent, sdkId, manufacturer, cpuType, androidId, bundleInfo;
    private Integer systemType, requestType, encryptType, testMode, sdkVersion, adType, spreadType, source;
    private Integer netType, appVersionCode, carrier, orientation, sdkType, deviceType, dpi, platform, protocol, adFormat, style;
    private Double density;
    private Integer adCount;
    private int adWidth, adHeight;

    /**
     * Key bi carries the package name, not an id.
     */
    public String getBi() { return packageName; }
    public String getAppName() { return appName; }
    public String getAppId() { return appId; }
    public Integer getSv() { return sdkVersion; }
    /**
     * Reads no field and returns null whatever was set; getSe, getGd, getHtml5, getBlac and getMac
     * do the same.
     */
    public String getCv() { return null; }
    public Integer getSy() { return systemType; }
    public Integer getSt() { return spreadType; }
    public String getAdSize() { return adSize; }
    /**
     * Null until setAdCount runs, which the native loader does with its count; an unset value
     * prints as null in a query.
     */
    public Integer getAc() { return adCount; }
    public Integer getTm() { return testMode; }
    public String getSe() { return null; }
    public String getTime() { return time; }
    /**
     * getUuid and getDu both read deviceId, so keys ud and du always carry the same value.
     */
    public String getUuid() { return deviceId; }
    /**
     * Key to carries whatever was passed to setSign.
     */
    public String getToken() { return sign; }
    public Integer getRo() { return orientation; }
    /**
     * Key re is the screen size string, e.g. setScreenSize("1080x1920") sends re=1080x1920, while
     * ro is the orientation.
     */
    public String getRe() { return screenSize; }
    public Integer getDt() { return deviceType; }
    public String getDb() { return deviceBrand; }
    /**
     * Keys lat and lon carry these strings unchanged; both stay null when no location was given.
     */
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public Integer getNetType() { return netType; }
    public Integer getSrc() { return source; }
    public String getDu() { return deviceId; }
    public String getGd() { return null; }
    public String getUserAgent() { return userAgent; }
    public String getAndroidId() { return androidId; }
    public String getHtml5() { return null; }
    /**
     * Key deny is the density; a Double prints with a decimal point when concatenated, e.g. 2.0 is
     * sent as deny=2.0.
     */
    public Double getDeny() { return density; }
    public String getBlac() { return null; }
    public String getCid() { return cid; }
    public String getOv() { return osVersion; }
    public String getMac() { return null; }
    public Integer getAv() { return appVersionCode; }
    public String getImei() { return imei; }
    public Integer getPlatform() { return platform; }
    public Integer getProtocol() { return protocol; }
    public Integer getAdFormat() { return adFormat; }
    public Integer getAdType() { return adType; }
    public Integer getStyle() { return style; }

    public void setAppId(String appId) { this.appId = appId; }
    public void setAppName(String appName) { this.appName = appName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setImei(String imei) { this.imei = imei; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setTime(String time) { this.time = time; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public void setDeviceBrand(String deviceBrand) { this.deviceBrand = deviceBrand; }
    public void setCarrierName(String carrierName) { this.carrierName = carrierName; }
    public void setCarrierCode(String carrierCode) { this.carrierCode = carrierCode; }
    public void setCarrier(Integer carrier) { this.carrier = carrier; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    /**
     * A null array leaves the previous latitude and longitude untouched; otherwise index 0 is
     * latitude and 1 longitude, so the array needs at least two entries.
     */
    public void setLocation(String[] location) {
        if (location != null) {
            latitude = location[0];
            longitude = location[1];
        }
    }
    public void setAdSize(String adSize) { this.adSize = adSize; }
    public void setAdWidth(int adWidth) { this.adWidth = adWidth; }
    public void setAdHeight(int adHeight) { this.adHeight = adHeight; }
    public void setLac(String lac) { this.lac = lac; }
    public void setCid(String cid) { this.cid = cid; }
    public void setScreenSize(String screenSize) { this.screenSize = screenSize; }
    public void setSign(String sign) { this.sign = sign; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setSdkId(String sdkId) { this.sdkId = sdkId; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public void setCpuType(String cpuType) { this.cpuType = cpuType; }
    public void setAndroidId(String androidId) { this.androidId = androidId; }
    public void setBundleInfo(String bundleInfo) { this.bundleInfo = bundleInfo; }
    public void setSystemType(Integer systemType) { this.systemType = systemType; }
    public void setRequestType(Integer requestType) { this.requestType = requestType; }
    public void setEncryptType(Integer encryptType) { this.encryptType = encryptType; }
    public void setTestMode(Integer testMode) { this.testMode = testMode; }
    public void setSdkVersion(Integer sdkVersion) { this.sdkVersion = sdkVersion; }
    public void setAdType(Integer adType) { this.adType = adType; }
    /**
     * The interstitial passes 0 for network 997 and 1 otherwise, and the native loader passes 1;
     * key st reads it back through getSt.
     */
    public void setSpreadType(Integer spreadType) { this.spreadType = spreadType; }
    public void setSource(Integer source) { this.source = source; }
    public void setNetType(Integer netType) { this.netType = netType; }
    public void setAppVersionCode(Integer appVersionCode) { this.appVersionCode = appVersionCode; }
    public void setOrientation(Integer orientation) { this.orientation = orientation; }
    public void setDensity(Double density) { this.density = density; }
    public void setSdkType(Integer sdkType) { this.sdkType = sdkType; }
    public void setDeviceType(Integer deviceType) { this.deviceType = deviceType; }
    public void setDpi(Integer dpi) { this.dpi = dpi; }
    public void setPlatform(Integer platform) { this.platform = platform; }
    public void setProtocol(Integer protocol) { this.protocol = protocol; }
    public void setAdFormat(Integer adFormat) { this.adFormat = adFormat; }
    public void setStyle(Integer style) { this.style = style; }
    /** How many ads the request asks for (key ac; the native loader's count). */
    public void setAdCount(Integer adCount) { this.adCount = adCount; }
}
