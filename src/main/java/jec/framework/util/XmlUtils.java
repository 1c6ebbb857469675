package jec.framework.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import jec.utils.AppLogger;

import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers for SOAP and WebDAV responses. Nodes are found by their prefixed names as they
 * stand in the text, for example "t:Items".
 */
public class XmlUtils {

	/** the root element of the text, or null when it is not XML */
	public static Element parseXml(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			AppLogger.getLogger().error("can't parse XML: " + e.getMessage());
			return null;
		}
	}

	public static Document parse(String xml) {
		return parseXml(xml).getOwnerDocument();
	}

	/** the first node with the name, searching the whole tree below the node depth first */
	public static Node findNode(Node node, String name) {
		if (node == null) {
			return null;
		}
		if (name.equals(node.getNodeName())) {
			return node;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node found = findNode(children.item(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static org.jdom.Document toJdomDocument(Document document) throws JDOMException, IOException {
		DOMBuilder builder = new DOMBuilder();
		return builder.build(document);
	}
}
