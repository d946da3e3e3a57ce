/*
 * Holds the values of one video ad request as plain fields, with no logic beyond get and set. Some
 * fields have only a setter here (regionCode, regionName, lac, cid, deviceModel, operatorName,
 * osVersion, imsi, locale, macAddress), so nothing in this class reads them back. Besides the
 * renames the class comment names, osType, networkType, imei, packageList and timestamp are also
 * returned under other getter names.
 */
package com.welretia.cn.sub.video.model;

/**
 * The app and device data of a video request; the getters name the request's query keys, so
 * some fields are written and read under different names (packageName is the bundle id, adKey
 * the place id, the signature the token). Uuid, location and gaid are never collected.
 */
public class VideoAdRequest {

	private String packageName;
	private String appName;
	/**
	 * The Integer, Double and String fields read null until set. adType is the only primitive
	 * field and reads 0.
	 */
	private Integer sdkVersion;
	private String appVersion;
	private String appId;
	private String adKey;
	/**
	 * Returned by getSystemType.
	 */
	private Integer osType;
	private Integer sdkType;
	private int adType;
	private String adSize;
	private Integer adCount;
	/**
	 * This is an Integer here, while VideoAdBean keeps orientation as an int, so an unset request
	 * orientation is null, not 0.
	 */
	private Integer orientation;
	private String androidId;
	private Integer deviceType;
	private String regionCode;
	private String regionName;
	private String lac;
	private String cid;
	private String deviceModel;
	private String deviceBrand;
	private String operatorName;
	/**
	 * Returned by getNetType.
	 */
	private String networkType;
	private String osVersion;
	/**
	 * Kept as a single String and returned unchanged by getResolution. This class does not split
	 * it into width and height.
	 */
	private String resolution;
	/**
	 * Returned by getDeviceId. imsi on the next line has no getter.
	 */
	private String imei;
	private String imsi;
	private String locale;
	/**
	 * Held as one String and returned by getPackages. This class does not split or parse it.
	 */
	private String packageList;
	private String deviceSerial;
	private String userAgent;
	/**
	 * Kept as a String, not a number, and returned by getTime.
	 */
	private String timestamp;
	private String macAddress;
	/**
	 * A Double, so it can be null and can hold a fractional value.
	 */
	private Double density;
	private String signature;
	/**
	 * No setter or constructor assigns these four fields, so each of their getters returns null.
	 */
	private String uuid;
	private String latitude;
	private String longitude;
	private String gaid;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getBundleId() {
		return packageName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setSdkVersion(Integer sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public Integer getSdkVersion() {
		return sdkVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAdKey(String adKey) {
		this.adKey = adKey;
	}

	public String getPosId() {
		return adKey;
	}

	public void setOsType(Integer osType) {
		this.osType = osType;
	}

	public Integer getSystemType() {
		return osType;
	}

	public void setSdkType(Integer sdkType) {
		this.sdkType = sdkType;
	}

	public Integer getSdkType() {
		return sdkType;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public int getAdType() {
		return adType;
	}

	public void setAdSize(String adSize) {
		this.adSize = adSize;
	}

	public String getAdSize() {
		return adSize;
	}

	public void setAdCount(Integer adCount) {
		this.adCount = adCount;
	}

	public Integer getAdCount() {
		return adCount;
	}

	public void setOrientation(Integer orientation) {
		this.orientation = orientation;
	}

	public Integer getOrientation() {
		return orientation;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getNetType() {
		return networkType;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getResolution() {
		return resolution;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getDeviceId() {
		return imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setPackageList(String packageList) {
		this.packageList = packageList;
	}

	public String getPackages() {
		return packageList;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTime() {
		return timestamp;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setDensity(Double density) {
		this.density = density;
	}

	public Double getDensity() {
		return density;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getToken() {
		return signature;
	}

	public String getUuid() {
		return uuid;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getGaid() {
		return gaid;
	}
}
