package com.welretia.cn.sub.video.ad;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML helpers for the VAST parser and model.
 */
public final class XmlUtils {

	/** The node (element, text or CDATA) as XML text; "" for null. */
	public static String nodeToString(Node node) {
		StringBuilder sb = new StringBuilder();
		if (node != null) {
			appendNode(sb, node);
		}
		return sb.toString();
	}

	private static void appendNode(StringBuilder sb, Node node) {
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				sb.append('<').append(node.getNodeName());
				NamedNodeMap attrs = node.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"")
							.append(escape(attrs.item(i).getNodeValue()).replace("\"", "&quot;")).append('"');
				}
				sb.append('>');
				NodeList children = node.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					appendNode(sb, children.item(i));
				}
				sb.append("</").append(node.getNodeName()).append('>');
				break;
			case Node.TEXT_NODE:
				sb.append(escape(node.getNodeValue()));
				break;
			case Node.CDATA_SECTION_NODE:
				sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
				break;
			default:
				break;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The node's text and CDATA children joined and trimmed; null for a null node. */
	public static String getElementText(Node node) {
		if (node == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	/** Null when the text is not well formed. */
	public static Document stringToDocument(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(true);
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			AdLog.logInfo("stringToDocument failed: " + e);
			return null;
		}
	}

	/** The first element named tag under parent (at any depth), or null. */
	public static Element firstElement(Element parent, String tag) {
		NodeList list = parent == null ? null : parent.getElementsByTagName(tag);
		return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The text of the first element named tag under parent, or null. */
	public static String getText(Element parent, String tag) {
		return getElementText(firstElement(parent, tag));
	}

	/** The non-empty texts of every element named tag under parent. */
	public static ArrayList<String> getTexts(Element parent, String tag) {
		ArrayList<String> texts = new ArrayList<String>();
		NodeList list = parent == null ? null : parent.getElementsByTagName(tag);
		for (int i = 0; list != null && i < list.getLength(); i++) {
			String text = getElementText(list.item(i));
			if (text != null && text.length() > 0) {
				texts.add(text);
			}
		}
		return texts;
	}

	/** The attribute as a number; 0 when missing or not a number. */
	public static int getIntAttribute(Element element, String name) {
		try {
			return Integer.parseInt(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
