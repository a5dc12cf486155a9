/*
 * Finds the single invokeAPIproperties.xml file under the rebrand location when the class loads,
 * and on request parses its integration elements into WebhookEngine's INVOKEAPI_PROPERTIES and
 * INVOKEAPI_OPERATOR_VS_NAME registries. The static block fills invokeAPIpropertiesFileMap before
 * any method can run, so loadIntegrationPropertiesConfig only walks that map. If the file was
 * absent, the map stays empty and loading registers nothing.
 */
package com.zoho.deluge.v1.integration.properties;

import com.adventnet.workengine.util.URLUtil;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InvokeAPIMeta {
	private static final String REBRAND_URL = URLUtil.rebrand_URL+"invokeAPIproperties" + File.separator;
	private static final String FILE_PATH = REBRAND_URL + "invokeAPIproperties" + ".xml";
	public static final Logger LOGGER = Logger.getLogger(InvokeAPIMeta.class.getName());
	/**
	 * Maps a file name without its extension to the full file name; this class adds at most one
	 * entry, for FILE_PATH.
	 */
	public static HashMap<String,String> invokeAPIpropertiesFileMap = new HashMap<>();
	
	static {
		readinginvokeAPIPropertiesFiles();
	}
	
	public static void loadIntegrationPropertiesConfig() {
		try {
			for(Map.Entry<String, String> entry : invokeAPIpropertiesFileMap.entrySet()){
				XPath servicesXPath = XPathFactory.newInstance().newXPath();
				String xpathExpression = "/integrations/integration";
				InputSource serviceXmlInputSource = new InputSource(REBRAND_URL + entry.getValue());		
				NodeList nodeList = (NodeList)servicesXPath.evaluate(xpathExpression, serviceXmlInputSource, XPathConstants.NODESET);
				for(int nodeInd=0;nodeInd<nodeList.getLength();nodeInd++) {
					Element invokeAPIElement = (Element)nodeList.item(nodeInd);
					// Names are stored lowercased, and a later element with the same name replaces
					// the earlier entry in both registries.
					String invokeAPIName = invokeAPIElement.getAttribute("name").toLowerCase();
					// A missing or non-numeric operator makes Long.valueOf throw
					// NumberFormatException, which the catch below does not handle; a missing id
					// defaults to 0.
					Long invokeAPIoperator = Long.valueOf(invokeAPIElement.getAttribute("operator"));
					int invokeAPIServiceId = invokeAPIElement.hasAttribute("id") ? Integer.valueOf(invokeAPIElement.getAttribute("id")) : 0;
					WebhookEngine.INVOKEAPI_PROPERTIES.put(invokeAPIName, new InvokeAPIMetaDetails(getendpoints(invokeAPIElement),invokeAPIoperator,invokeAPIServiceId));
					WebhookEngine.INVOKEAPI_OPERATOR_VS_NAME.put(invokeAPIoperator, invokeAPIName);
				}
			}
		} catch (XPathExpressionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	public static void readinginvokeAPIPropertiesFiles() {
		File file = new File(FILE_PATH);
		if(file.exists()) {
			// The regex strips the last extension, so invokeAPIproperties.xml becomes the key
			// invokeAPIproperties.
			invokeAPIpropertiesFileMap.put(file.getName().replaceFirst("[.][^.]+$", ""), file.getName());
		}
	}
	
	/**
	 * Returns the text of the first endpoints element beneath this integration, or null when there
	 * is none.
	 */
	private static String getendpoints(Element invokeAPIElement) throws XPathExpressionException {
		NodeList urlElement = invokeAPIElement.getElementsByTagName("endpoints");
		if(urlElement.item(0) != null) {
			return urlElement.item(0).getTextContent();
		}else {
			return null;
		}
	}
		
}
