/*
 * Holds one native ad's display fields together with the object it was built from, and forwards
 * user events to that object. onClick and onDisplay branch on ration.type and cast origin to the
 * matching class, then report "click" or "show" under "_native" through AdConfigLoader. Types that
 * match no branch are only logged and not reported. setRation and setOrigin must be called first,
 * and origin must be an instance of the class the ration's type expects, or the cast fails.
 */
package com.welretia.cn.natives;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.adusing.adsmar.NativeAdData;
import com.welretia.cn.AdConfigLoader;
import com.welretia.cn.sub.ads.SdkAdReporter;
import com.welretia.cn.util.AdViewUtil;
import com.welretia.cn.util.obj.AdRation2;
import com.baidu.mobad.feeds.NativeResponse;
import com.inmobi.ads.InMobiNative;
import com.jd.jdadsdk.NativeAdRef;
import com.qq.e.ads.nativ.NativeADDataRef;

public class NativeAdInfo {
	private String rating;
	private String description;
	private String link;
	private String imageUrl;
	private String iconUrl;
	private String title;
	private String adLogoFlag;
	private String adIconFlag;
	//图片宽度
	private int imageWidth;
	//图片高度
	private int imageHeight;
	//icon宽度
	private int iconWidth;
	//icon高度
	private int iconHeight;
	
	/**
	 * Passed to reportClick and reportImpression only for type 998.
	 */
	private String id;
	
	/**
	 * Selects the branch in onClick and onDisplay and is sent with every event report.
	 */
	private AdRation2 ration;
	private Object origin;

	public String getAdIconFlag() {
		return adIconFlag;
	}

	public String getAdLogoFlag() {
		return adLogoFlag;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getIconHeight() {
		return iconHeight;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public int getIconWidth() {
		return iconWidth;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	
	public String getLink() {
		return link;
	}
	public Object getOrigin() {
		return origin;
	}
	
	public String getRating() {
		return rating;
	}
	
	public String getTitle() {
		return title;
	}

	public void onClick(View view){
		boolean flag = true;
		// A type with an empty branch still counts as handled, so the click is reported.
		if(ration.type == 24){
			((NativeADDataRef)origin).onClicked(view);
		}else if(ration.type == 998){
			((SdkAdReporter)origin).reportClick(id);
		}else if(ration.type == 23){
			((NativeResponse)origin).handleClick(view);
		}else if(ration.type == 6){
			
		}else if(ration.type == 7){
			((NativeAdRef)origin).onClicked(view);
		}else if(ration.type == 27){
			// Type 27 opens the stored link itself before reporting the click to origin.
			String url = this.getLink(); 
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			// The view's context need not be an Activity, and starting an activity from another
			// context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
			
			((InMobiNative)origin).reportAdClick(null);
		}else if(ration.type == 74){
			((NativeAdData)origin).onAdClick(view);
		}else{
			// Unknown types skip the report below.
			flag = false;
			AdViewUtil.logInfo("type can not find ");
		}
		if(flag){
			AdConfigLoader.getInstance(view.getContext()).reportEvent("_native", "click", ration);
		}
	}
	
	public void onDisplay(View view){
		boolean flag = true;
		// Each branch records the impression on origin in its own way; types 6 and 7 do nothing
		// but are still reported.
		if(ration.type == 24){
			((NativeADDataRef)origin).onExposured(view);
		}else if(ration.type == 998){
			((SdkAdReporter)origin).reportImpression(id);
		}else if(ration.type == 6){
			
		}else if(ration.type == 23){
			((NativeResponse)origin).recordImpression(view);
		}else if(ration.type == 7){
			
		}else if(ration.type == 27){
			// For type 27 the impression is tied to the view by binding it, not by a direct call.
			InMobiNative.bind(view,(InMobiNative)origin );
		}else if(ration.type == 74){
			((NativeAdData)origin).onAdShow(view);
		}else{
			flag = false;
			AdViewUtil.logInfo("type can not find ");
		}
		if(flag){
			// The report goes out only when a branch matched.
			AdConfigLoader.getInstance(view.getContext()).reportEvent("_native", "show", ration);
		}
	}
	
	public void setAdIconFlag(String adIconFlag) {
		this.adIconFlag = adIconFlag;
	}
	public void setAdLogoFlag(String adLogoFlag) {
		this.adLogoFlag = adLogoFlag;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	/**
	 * Its class has to match ration.type, because onClick and onDisplay cast it without checking.
	 */
	public void setOrigin(Object origin) {
		this.origin = origin;
	}
	
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	public void setRation(AdRation2 ration) {
		this.ration = ration;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
