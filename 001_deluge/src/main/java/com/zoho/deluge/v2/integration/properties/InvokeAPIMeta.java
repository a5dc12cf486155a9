/*
 * Registers invoke-API integrations from an XML file in the rebrand directory. Class
 * initialization records the file in invokeAPIpropertiesFileMap only if it exists.
 * loadIntegrationPropertiesConfig must then be called to parse each recorded file and fill
 * WebhookEngine's name-to-details and operator-to-name maps. When the file is absent the map stays
 * empty, so loading registers nothing.
 */
package com.zoho.deluge.v2.integration.properties;

import com.adventnet.workengine.util.URLUtil;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;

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

    private static final String REBRAND_URL = URLUtil.rebrand_URL + "invokeAPIproperties" +File.separator;

    private static final String FILE_PATH = REBRAND_URL + "invokeAPIproperties.xml";

    public static final Logger LOGGER = Logger.getLogger(InvokeAPIMeta.class.getName());

    /**
     * Maps a file's base name to its file name. Loading reads only the values, resolved against
     * REBRAND_URL.
     */
    public static HashMap<String, String> invokeAPIpropertiesFileMap = new HashMap<String, String>();


    static {

        readinginvokeAPIPropertiesFiles();
    }


    public static void loadIntegrationPropertiesConfig() {
        try {

            for(Map.Entry<String, String> entry : invokeAPIpropertiesFileMap.entrySet()) {

                XPath servicesXPath = XPathFactory.newInstance().newXPath();
                String xpathExpression = "/integrations/integration";

                // The system ID is the path itself, so XPath parses the file during evaluation. A
                // parse failure surfaces as XPathExpressionException, which is caught outside the
                // loop and stops any remaining files.
                InputSource serviceXmlInputSource = new InputSource(REBRAND_URL + entry.getValue());

                NodeList nodeList = (NodeList) servicesXPath.evaluate(
                        xpathExpression, serviceXmlInputSource, XPathConstants.NODESET);

                for(int nodeInd = 0; nodeInd < nodeList.getLength(); nodeInd++) {

                    Element invokeAPIElement = (Element) nodeList.item(nodeInd);
                    // Names are lowercased and used as keys, so a later entry with the same name
                    // in any case replaces the earlier one. Operator and id are parsed as numbers,
                    // and id defaults to 0 when absent.
                    String invokeAPIName = invokeAPIElement.getAttribute("name").toLowerCase();
                    Long invokeAPIoperator = Long.valueOf(invokeAPIElement.getAttribute("operator"));
                    int invokeAPIServiceId = invokeAPIElement.hasAttribute("id") ? Integer.valueOf(invokeAPIElement.getAttribute("id")) : 0;

                    WebhookEngine.INVOKEAPI_PROPERTIES.put(invokeAPIName, new InvokeAPIMetaDetails(getendpoints(invokeAPIElement), invokeAPIoperator, invokeAPIServiceId));
                    WebhookEngine.INVOKEAPI_OPERATOR_VS_NAME.put(invokeAPIoperator, invokeAPIName);
                }

            }

        } catch (XPathExpressionException e) {

            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static void readinginvokeAPIPropertiesFiles() {

        File file = new File(FILE_PATH);

        if (file.exists()){

            // The regex strips only the last extension, e.g. invokeAPIproperties.xml gives the key
            // invokeAPIproperties.
            invokeAPIpropertiesFileMap.put(file.getName().replaceFirst("[.][^.]+$", ""), file.getName());
        }
    }

    private static String getendpoints(Element invokeAPIElement) throws XPathExpressionException{

        // getElementsByTagName searches all descendants in document order. Only the first
        // endpoints element's text is used, and null is returned when there is none.
        NodeList urlElement = invokeAPIElement.getElementsByTagName("endpoints");
        if (urlElement.item(0) != null) {
            return urlElement.item(0).getTextContent();
        }
        return null;
    }
}
