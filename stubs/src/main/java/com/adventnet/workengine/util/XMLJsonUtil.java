// Stand-in for the platform's XML helper: XPath checks and the text of the nodes an XPath selected.
package com.adventnet.workengine.util;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLJsonUtil {

	/** True when the text compiles as an XPath expression. */
	public boolean isValidXPathExpression(String expression) {
		if (expression == null || expression.trim().isEmpty()) {
			return false;
		}
		try {
			XPathFactory.newInstance().newXPath().compile(expression);
			return true;
		} catch (XPathExpressionException e) {
			return false;
		}
	}

	/** The nodes one after another: elements as XML markup, attributes and text as their plain value. */
	public String getXMLNodeValueFromNodeList(NodeList nodes, Map<String, String> namespaces) throws TransformerException {
		return join(nodes, false);
	}

	/** As getXMLNodeValueFromNodeList, but attribute and text values are escaped so the result stays well-formed XML. */
	public String getProperXMLNodeValueFromNodeList(NodeList nodes, Map<String, String> namespaces) throws TransformerException {
		return join(nodes, true);
	}

	private static String join(NodeList nodes, boolean escape) throws TransformerException {
		if (nodes == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				text.append(markup(node));
			} else {
				String value = node.getNodeValue() != null ? node.getNodeValue() : node.getTextContent();
				text.append(escape ? escape(value) : value);
			}
		}
		return text.toString();
	}

	private static String markup(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
