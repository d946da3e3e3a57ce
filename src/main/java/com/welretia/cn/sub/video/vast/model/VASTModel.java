package com.welretia.cn.sub.video.vast.model;

import com.welretia.cn.sub.video.ad.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One ad of a VAST document, read from a document whose root is its Ad element. Everything is
 * copied out of the document, so the model can travel in an Intent.
 */
public class VASTModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<String> impressions;
	private final ArrayList<String> errorUrl;
	private final ArrayList<VASTCreative> creativeList = new ArrayList<VASTCreative>();
	private String pickedMediaFileURL;
	private int videoWidth;
	private int videoHeight;

	/** A null document gives a model without creatives. */
	public VASTModel(Document doc) {
		Element root = doc == null ? null : doc.getDocumentElement();
		impressions = XmlUtils.getTexts(root, "Impression");
		errorUrl = XmlUtils.getTexts(root, "Error");
		NodeList list = root == null ? null : root.getElementsByTagName("Creative");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			creativeList.add(new VASTCreative((Element) list.item(i)));
		}
	}

	public ArrayList<VASTCreative> getCreativeList() {
		return creativeList;
	}

	/** The first linear creative, or null. */
	public VASTCreative getAppropriateCreative() {
		for (VASTCreative creative : creativeList) {
			if (creative.linear) {
				return creative;
			}
		}
		return null;
	}

	/** The first companion of any creative, or null. */
	public VASTCompanionAd getAppropriateCompanionAd() {
		for (VASTCreative creative : creativeList) {
			if (!creative.getVastCompanionAds().isEmpty()) {
				return creative.getVastCompanionAds().get(0);
			}
		}
		return null;
	}

	public List<String> getImpressions() {
		return impressions;
	}

	public List<String> getErrorUrl() {
		return errorUrl;
	}

	public void setPickedMediaFileURL(String url) {
		pickedMediaFileURL = url;
	}

	public String getPickedMediaFileURL() {
		return pickedMediaFileURL;
	}

	public void setVideoWidth(int width) {
		videoWidth = width;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoHeight(int height) {
		videoHeight = height;
	}

	public int getVideoHeight() {
		return videoHeight;
	}
}
