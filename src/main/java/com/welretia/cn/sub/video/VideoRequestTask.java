package com.welretia.cn.sub.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.core.message.AdMessageDispatcher;
import com.welretia.cn.sub.core.storage.PrefsStore;
import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.ad.NetworkUtils;
import com.welretia.cn.sub.video.model.VideoAdBean;
import com.welretia.cn.sub.video.model.VideoAdRequest;
import com.welretia.cn.sub.video.model.VideoAdResponse;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the app and device request, checks connectivity and the request interval, queries the ad
 * server and reports the first ad as what 1 or any failure as what 2.
 */
public final class VideoRequestTask implements Runnable {

	private Context context = null;
	private String appId = null;
	private String adKey = null;
	private int adType = 0;
	private VideoMessageHandler resultHandler = null;

	public VideoRequestTask(Context context, String appId, String adKey,
			VideoLoadListener listener,int adType) {
		this.appId = appId;
		this.adKey = adKey;
		this.context = context;
		this.adType = adType;
		this.resultHandler = new VideoMessageHandler(listener);
	}

	/**
	 * A JSONObject fills event trackers keyed by its keys. A JSONArray fills click trackers under
	 * key "0". Each call starts a new map, so the two calls fill separate maps. Values must be
	 * string arrays. A ClassCastException is not caught here and ends parseAdList's loop.
	 */
	private static VideoAdBean applyExtras(Object ecObj, VideoAdBean adsBean) {
		HashMap<String, String[]> ecs = new HashMap<String, String[]>();
		if (ecObj == null) {
			return adsBean;
		}
		try {
			if (ecObj instanceof JSONObject) {
				Iterator<String> it = ((JSONObject) ecObj).keys();
				while (it.hasNext()) {
					String key = it.next();
					if (key != null && key.length() > 0) {
						JSONArray js = (JSONArray) (((JSONObject) ecObj)
								.opt(key));
						String[] row = new String[js.length()];
						for (int j = 0; j < js.length(); j++) {
							row[j] = (String) js.get(j);
						}
						ecs.put(key, row);
						// The same map is set after each key, so the bean ends up holding every
						// key.
						adsBean.setEventTrackers(ecs);

					}
				}
			} else if (ecObj instanceof JSONArray) {
				String[] row = new String[((JSONArray) ecObj).length()];
				for (int i = 0; i < ((JSONArray) ecObj).length(); i++) {
					row[i] = (String) ((JSONArray) ecObj).get(i);
				}
				ecs.put("0", row);
				adsBean.setClickTrackers(ecs);
			} else {
				AdLog.logInfo("Format error");
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return adsBean;
	}

	/**
	 * When "res" is 1 this keeps "ad" and "ac", otherwise it keeps "mg". Unparsable input yields
	 * result 0 with no ads.
	 */
	private static VideoAdResponse parseResponse(String response) {
		VideoAdResponse adReply = new VideoAdResponse();
		int result = 0;
		String msg = null;
		try {
			JSONObject dataJsonObj = new JSONObject(response);
			result = dataJsonObj.optInt("res", 0);
			if (result == 1) {
				adReply.setResult(result);
				String ads = dataJsonObj.optString("ad", null);
				adReply.setAds(ads);
				adReply.setAdCount(dataJsonObj.optInt("ac", 0));
			} else {
				adReply.setResult(result);
				msg = dataJsonObj.optString("mg", null);
				adReply.setMsg(msg);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return adReply;
	}

	/**
	 * Null input returns null. A failure partway through returns the ads built so far. Each bean
	 * takes this task's appId, not a value from the element.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList parseAdList(String adsString) {
		if (adsString == null) {
			return null;
		}
		ArrayList<VideoAdBean> ads = new ArrayList<VideoAdBean>();
		try {
			JSONArray array = new JSONArray(adsString);
			for (int i = 0; i < array.length(); i++) {
				JSONObject elem = array.getJSONObject(i);
				VideoAdBean adsBean = new VideoAdBean();
				adsBean.setAdId(elem.optString("adi", null));
				adsBean.setAdType(elem.optInt("at", 0));

				adsBean.setContent(elem.optString("xs", null));
				adsBean.setAppId(appId);
				adsBean.setDownloadAppName(elem.optString("dan", null));
				adsBean.setDownloadAppIcon(elem.optString("dai", null));
				adsBean.setDownloadPackageName(elem.optString("dpn", null));
				adsBean.setDisplayType(Integer.valueOf(elem.optInt("das", 0)));

				adsBean.setAdLink(elem.optString("al", null));
				adsBean.setOrientation(elem.optInt("ro", 1));

				JSONArray vs = elem.optJSONArray("vs");
				if (vs != null && vs.length() > 0) {
					String[] videoUrls = new String[vs.length()];
					for (int j = 0; j < vs.length(); j++) {
						videoUrls[j] = vs.getString(j);
					}
					adsBean.setVideoUrls(videoUrls);
				}

				if (elem.has("as")) {
					String size = elem.optString("as", null);
					// Sizes not shaped like "640x360" are ignored. The 320 and 50 fallback applies
					// only when a number overflows an int.
					if (size.matches("(\\d)+x(\\d)+")) {
						try {
							adsBean.setAdWidth(Integer.valueOf(size.split("x")[0]));
							adsBean.setAdHeight(Integer.valueOf(size.split("x")[1]));
						} catch (Exception e) {
							adsBean.setAdWidth(Integer.valueOf(320));
							adsBean.setAdHeight(Integer.valueOf(50));
						}
					}
				}

				JSONArray ecl = elem.optJSONArray("ec");
				JSONObject ecObj = elem.optJSONObject("es");
				// A missing key passes null, which leaves the bean unchanged.
				applyExtras(ecObj, adsBean);
				applyExtras(ecl, adsBean);

				ads.add(adsBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ads;
	}

	/**
	 * True only for a parsable object whose "res" is 1.
	 */
	private static boolean isRequestSuccessful(String response) {
		boolean isSuccess = false;
		try {
			JSONObject dataJsonObj = new JSONObject(response);
			int res = dataJsonObj.optInt("res", 0);
			if (res == 1) {
				isSuccess = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isSuccess;
	}

	@Override
	public final void run() {
		String response = null;
		Bundle bundle = new Bundle();
		try {
			VideoAdRequest request = new VideoAdRequest();
			// The context must be an Activity. Otherwise the cast throws and the outer catch
			// dispatches GET_AD_ERROR.
			int[] screenSize = AdLog.getScreenSize((Activity) context, true);
			// Whole seconds, e.g. 1234567 ms gives 1234.
			long time = System.currentTimeMillis() / 1000L;
			String[] regionInfo = AdLog.getRegionInfo(context);
			request.setPackageName(context.getPackageName());
			request.setAppName(AdLog.getAppName(context));
			request.setSdkVersion(Integer.valueOf(AdLog.VERSION));
			request.setAppVersion(AdLog.getAppVersion(context));
			request.setAppId(appId);
			request.setAdKey(adKey);
			request.setOsType(Integer.valueOf(0));
			request.setSdkType(Integer.valueOf(5));
			request.setAdType(adType);
			request.setAdSize(screenSize[0] + "X" + screenSize[1]);
			request.setAdCount(Integer.valueOf(1));
			request.setOrientation(Integer.valueOf(AdLog.getOrientation(context)));
			request.setAndroidId(AdLog.getAndroidId(context));
			request.setDeviceType(Integer.valueOf(1));
			String regionName;
			if (regionInfo != null) {
				regionName = URLEncoder.encode(regionInfo[1], Charset.forName("UTF-8").name());
			} else {
				request.setRegionCode("");
				regionName = "";
			}
			request.setRegionName(regionName);
			int[] cellLocation = AdLog.getCellLocation(context);
			if (cellLocation != null) {
				request.setLac("" + cellLocation[0]);
				request.setCid("" + cellLocation[1]);
			}
			request.setDeviceModel(AdLog.getDeviceModel());
			request.setDeviceBrand(AdLog.getDeviceBrand());
			request.setOperatorName(AdLog.getOperatorName(context));
			request.setNetworkType(AdLog.getNetType(context));
			request.setOsVersion(AdLog.getOsVersion());
			request.setResolution(screenSize[0] + "x" + screenSize[1]);
			request.setImei(AdLog.getImei(context));
			request.setImsi(AdLog.getImsi(context));
			request.setLocale(AdLog.getLocale(context));
			request.setPackageList(AdLog.getPackageList(context));
			request.setDeviceSerial(AdLog.getDeviceSerial(context));
			request.setUserAgent(AdLog.getUserAgent(context));
			request.setTimestamp(String.valueOf(time));
			request.setMacAddress(AdLog.getMacAddress(context));
			request.setDensity(Double.valueOf(AdLog.getDensity(context)));
			// Must stay last among the setters, since fields set afterward are not covered by the
			// signature.
			request.setSignature(AdLog.sign(request));

			// Offline, this fails with what 2 before any network call.
			if (!NetworkUtils.isNetworkConnected(context)) {
				bundle.putString("msg", "\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6d41\u7545");
				AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences("video_req", Context.MODE_PRIVATE);
			if (prefs != null) {
				long lastTime = prefs.getLong("req_time", 0L);
				// Requests within 3000 ms of the stored time fail. A missing entry reads as 0, so
				// that check passes.
				if (System.currentTimeMillis() - lastTime <= 3000L) {
					bundle.putString("msg", "\u8bf7\u6c42\u95f4\u9694\u8fc7\u77ed");
					AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
					return;
				}
			}

			// A null response becomes GET_AD_ERROR below.
			response = AdLog.sendRequest(AdLog.AD_SERVER_URL,
					"bi=" + AdBase.encode(request.getBundleId()) + "&an=" + AdBase.encode(request.getAppName()) + "&aid=" + AdBase.encode(request.getAppId())
					+ "&posId=" + AdBase.encode(request.getPosId()) + "&sv=" + request.getSdkVersion() + "&av="
					+ AdBase.encode(request.getAppVersion()) + "&sy=" + request.getSystemType() + "&st=" + request.getSdkType()
					+ "&as=" + request.getAdSize() + "&ac=" + request.getAdCount() + "&at=" + request.getAdType()
					+ "&se=" + AdBase.encode(request.getDeviceSerial()) + "&ti=" + request.getTime() + "&ud=" + request.getUuid()
					+ "&to=" + request.getToken() + "&re=" + request.getResolution() + "&ro="
					+ request.getOrientation() + "&dt=" + request.getDeviceType() + "&db=" + AdBase.encode(request.getDeviceBrand())
					+ "&lat=" + request.getLatitude() + "&lon=" + request.getLongitude() + "&nt="
					+ request.getNetType() + "&du=" + request.getDeviceId() + "&gd=" + request.getGaid() + "&ua="
					+ AdBase.encode(request.getUserAgent()) + "&pks=" + AdBase.encode(request.getPackages()) + "&andid="
					+ AdBase.encode(request.getAndroidId()) + "&deny=" + request.getDensity());
			if (response != null) {
				if (isRequestSuccessful(response)) {
					VideoAdResponse reply = parseResponse(response);
					@SuppressWarnings("rawtypes")
					ArrayList adsList = parseAdList(reply.getAds());
					// Only the first ad is used, matching the ad count of 1 in the request.
					if (adsList != null && !adsList.isEmpty()) {
						VideoAdBean adsBean = (VideoAdBean) (adsList
								.get(0));
						// Display type 7 is accepted without a video URL. Every other type needs a
						// non-empty URL.
						if ((adsBean.getDisplayType().intValue() == 7)
								|| ((adsBean.getVideoUrl() != null) && (adsBean.getVideoUrl()
										.length() > 0))) {
							bundle.putSerializable("adsBean", adsBean);
							AdMessageDispatcher.dispatch(resultHandler, 1, bundle);
						}else{
							bundle.putString("msg","GET_AD_FAILED");
							AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
						}
					} else {
						bundle.putString("msg","NO_FILL");
						AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
					}
				} else {
					// Uses "mg" when present, otherwise the raw response body as the message.
					String msg = response;
					try {
						JSONObject dataJsonObj = new JSONObject(response);
						if (dataJsonObj.has("mg")) {
							msg = dataJsonObj.optString("mg");
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					bundle.putString("msg", msg);
					AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
				}
			} else {
				bundle.putString("msg","GET_AD_ERROR");
				AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bundle.putString("msg","GET_AD_ERROR");
			AdMessageDispatcher.dispatch(resultHandler, 2, bundle);
		} finally {
			// Runs after every attempt, including early returns and exceptions.
			long currentTime = System.currentTimeMillis();
			PrefsStore.put(context, "video_req", "req_time", Long.valueOf(currentTime));
		}
	}

}
