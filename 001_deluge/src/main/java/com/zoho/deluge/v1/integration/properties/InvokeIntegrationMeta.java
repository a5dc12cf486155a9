/*
 * Scans the integrationproperties folder under the rebrand location when the class loads,
 * recording every file whose name ends in integrationproperties.xml. On request it parses each
 * recorded file's integration elements into WebhookEngine.INTEGRATION_PROPERTIES, pairing the
 * lowercased name with the text of its url element. Because the scan runs in the static block,
 * loading sees only the files present at class load unless readingIntegrationPropertiesFiles is
 * called again.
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

public class InvokeIntegrationMeta {
	private static final String REBRAND_URL = URLUtil.rebrand_URL+"integrationproperties" + File.separator;
	public static final Logger LOGGER = Logger.getLogger(InvokeIntegrationMeta.class.getName());
	/**
	 * Maps each matching file's name without extension to its full name, e.g.
	 * abcintegrationproperties.xml to abcintegrationproperties.
	 */
	public static HashMap<String,String> integrationpropertiesfileNameMap = new HashMap<>();
	
	static {
		readingIntegrationPropertiesFiles();
	}
	
	public static void loadIntegrationPropertiesConfig() {
		try {
			for(Map.Entry<String, String> entry : integrationpropertiesfileNameMap.entrySet()){
				XPath servicesXPath = XPathFactory.newInstance().newXPath();
				String xpathExpression = "/integrations/integration";
				InputSource serviceXmlInputSource = new InputSource(REBRAND_URL + entry.getValue());		
				NodeList nodeList = (NodeList)servicesXPath.evaluate(xpathExpression, serviceXmlInputSource, XPathConstants.NODESET);
				for(int nodeInd=0;nodeInd<nodeList.getLength();nodeInd++) {
					Element integrationElement = (Element)nodeList.item(nodeInd);
					// A later element or file with the same lowercased name overwrites the earlier
					// entry, and HashMap iteration order decides which file is read last.
					String integrationName = integrationElement.getAttribute("name").toLowerCase();
					WebhookEngine.INTEGRATION_PROPERTIES.put(integrationName, new InvokeIntegrationMetaDetails(integrationName,getUrl(integrationElement)));
				}
			}
		} catch (XPathExpressionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	public static void readingIntegrationPropertiesFiles() {
		File folder = new File(REBRAND_URL);
		File[] listOfFiles = folder.listFiles();
		// listFiles returns null when the folder is missing
		if (listOfFiles == null) {
			return;
		}
		for(int i = 0; i < listOfFiles.length; i++) {
			// Subfolders are skipped, and the suffix match is case-sensitive.
			if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith("integrationproperties.xml")) {
				integrationpropertiesfileNameMap.put(listOfFiles[i].getName().replaceFirst("[.][^.]+$", ""), listOfFiles[i].getName());
			}
		}
	}
	
	private static String getUrl(Element integrationElement) throws XPathExpressionException {
		// Returns the text of the first url element beneath this integration.
		NodeList urlElement = integrationElement.getElementsByTagName("url");
		return urlElement.item(0).getTextContent();
	}
		
}
