package com.welretia.cn.sub.video.vast.parser;

import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.video.ad.AdLog;
import com.welretia.cn.sub.video.ad.XmlUtils;
import com.welretia.cn.sub.video.vast.model.VASTModel;
import com.welretia.cn.sub.video.vast.model.VAST_DOC_ELEMENTS;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * VAST解析器。
 * 
 */
public final class VastParser
{
	/** vast数据使用的linstener. */
	private VastListener listener;
	/** vast数据为结果. */
	private ArrayList models;  

	private StringBuilder mergedXml = new StringBuilder(500);

	/**
	 * 构造子。
	 * 
	 * @param listener
	 *            解析器
	 */
	public VastParser(VastListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Return codes: 0 done, 2 wrapper URL could not be opened, 3 document did not parse, 6 wrapper
	 * limit reached.
	 */
	private int parseStream(InputStream inputStream, int wrappercount)
	{
		AdLog.logInfo("processUri");
		// Each wrapper hop adds one, so the fifth nested fetch (count 5) stops with code 6 before
		// parsing.
		if (wrappercount >= 5)
		{
			AdLog.logInfo("VAST wrapping exceeded max limit of 5");
			return 6; // return from method to notify failure
		}
		// Process the current VAST tag.
		Document doc = parseDocument(inputStream);
		try
		{
			// The stream is closed here whether or not parsing succeeded; close errors are only
			// logged.
			inputStream.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (doc == null)
		{
			return 3;
		}

		// Continue processing the doc.
		AdLog.logInfo("About to merge doc into main doc.");
		// Only the first VAST element of each document is appended to mergedXml.
		String xmlString = XmlUtils.nodeToString(doc.getElementsByTagName(
		        "VAST").item(0));
		mergedXml.append(xmlString);
        AdLog.logInfo("Merge successful.");

		NodeList nodeListVAST = doc
				.getElementsByTagName(VAST_DOC_ELEMENTS.vastAdTagURI.getValue());
		if (nodeListVAST != null && nodeListVAST.getLength() != 0)
		{
			// This is a wrapper!
		    AdLog.logInfo("Doc is a wrapper. ");
			// Only the first VASTAdTagURI is followed.
			String wrappedUrl = XmlUtils.getElementText(nodeListVAST.item(0));
			AdLog.logInfo("Wrapper URL: " + wrappedUrl);
			// Fetch the new VAST doc. If it fails for any reason, return the
			// error.
			InputStream is = null;
			try
			{
				URL url = new URL(wrappedUrl);
				is = url.openStream();
			} catch (Exception e)
			{
				e.printStackTrace();
				return 2;
			}
			// 继续解析
			return parseStream(is, wrappercount + 1);
		} else
		{
			// Done with processing this VAST tag.
			return 0;
		}
	}

	/**
	 * The argument holds the VAST XML text itself, encoded with the platform default charset.
	 */
	private int parseString(String vastXml, int wrappercount)
	{
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(vastXml.getBytes(Charset.defaultCharset().name()));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return parseStream(stream, wrappercount);
	}

	private static Document parseDocument(InputStream inputStream)
	{
		AdLog.logInfo("About to create doc from InputStream");
		Document doc = null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			try
			{
				// External entities are turned off; a parser that rejects these features is still
				// used.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored)
			{
				// 解析器不支持这些特性时忽略
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Create the doc
	        doc = db.parse(inputStream);
			// Normalizing joins adjacent text nodes so element text reads as a single node.
			doc.getDocumentElement().normalize();
			AdLog.logInfo("Doc successfully created.");
		} catch (Exception e)
		{
			e.printStackTrace();
			// Any parse failure gives null, which parseStream turns into code 3.
			return null;
		}

		return doc;		
	}

	/**
	 * 获取结果数据。
	 * 
	 * @return 结果数据
	 */
	public final ArrayList getModels()
	{
		return models;
	}
	
	/**
	 * Returns 0 with getModels filled, or 2, 3, 5 or 6; models stays null when the first parse
	 * step fails.
	 */
	public int parse(String vastXml)
	{
		AdLog.logInfo ("process");
		ArrayList<Document> docs = new ArrayList<Document>();
		models = null;
	    // The wrapper chain is only checked here; the ads below are cut from the text passed in.
	    int ret = parseString(vastXml, 0);
	    if (ret != 0) return ret;
		int adStart = 0;
		int adEnd = 0;
		
		// adStart and adEnd scan independently. For "<Ad>x</Ad><Ad>y</Ad>" the first pass takes 0..5 and
		// appends "</Ad>", the next finds adStart=10, adEnd=15.
		while ((adStart != -1)&&(adEnd != -1)){		//collect all ads in vast. extract them one by one.
			adStart = vastXml.indexOf("<Ad>", adStart);
			if (adStart == -1)
			{
                // adStart is -1 here; search on from adEnd, just past the previous "</Ad>".
                adStart = vastXml.indexOf("<Ad ", adEnd);
                if (adStart == -1) {
                    break;
                }
			}
			adEnd = vastXml.indexOf("</Ad>", adEnd);
			if ((adStart != -1)&&(adEnd != -1)){
				String ad=vastXml.substring(adStart, adEnd);
				ad +="</Ad>";
                AdLog.logInfo(ad);
				docs.add(XmlUtils.stringToDocument(ad));
			} else
			{
				break;
			}
			
			// Step past the found positions so the next pass finds the following pair.
			++adStart;
			++adEnd;
		}
		
		try {
			// Only models that pass validate are kept and get the picked media URL and size of
			// their first creative. An exception stops the loop, keeping the models added so far.
			models = new ArrayList();
			for (int i = 0;i< docs.size();++i)		//for each vast->
			{
				VASTModel model=new VASTModel(docs.get(i));
				AdLog.logInfo ("model="+model.getCreativeList ().get (0));
				AdLog.logInfo ("getSequence="+model.getCreativeList().get(0).getSequence ());
				if (AdHtmlRenderer.AdMessageDispatcher.validate(model, listener)) {
					models.add(model);
					model.setPickedMediaFileURL(model.getCreativeList().get(0).getPickedVideoUrl());
					model.setVideoWidth(model.getCreativeList().get(0).getPickedVideoWidth());
					model.setVideoHeight(model.getCreativeList().get(0).getPickedVideoHeight());
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
		// No extracted ad gives 3; ads found but none valid gives 5.
		if (docs.isEmpty())
			return 3;

		if (models.isEmpty())
			return 5;
		return 0;
	}
}
