/*
 * Reads each service file in the integration services folder, turns its root element into one
 * service object and registers a function detail for every name of every function with
 * IntegrationEngine. loadIntegrationMeta parses a file, builds the service through getServiceObj
 * and collects the file's allowed-values sets into a name-to-list map. It then hands each function
 * element, with that map and the service, to loadIntegrationDetail, which returns one detail per
 * listed name. getTextNodeValues is the shared reader for text-only child elements. Any exception
 * ends the whole load and is logged once, so files not yet reached stay unloaded.
 */
package com.zoho.deluge.v2.integration.function.internal;

import com.adventnet.workengine.util.URLUtil;
import com.zoho.deluge.v2.integration.services.IntegrationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IntegrationMeta {
	
	private static final Logger LOGGER = Logger.getLogger(IntegrationMeta.class.getName());


	public static void loadIntegrationMeta() {

		// The folder name is appended with no separator, so the base path must already end in one.
		String directoryPath = URLUtil.rebrand_URL+"integrationservices";
		File dir = new File(directoryPath);
		try {
			File[] files = dir.listFiles();
			for(File eachFile : files) {
				// The match is case-sensitive and anywhere in the name, so any file whose name
				// contains "Store" is skipped, not only one with that extension.
				if(!eachFile.getName().contains("Store")) {	//to check .store file needs to be avoided
				    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// external entities and DTDs are not resolved
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(eachFile);
					// Normalizing merges adjacent text nodes, so getTextNodeValues reads a whole
					// value from the first child instead of only its first fragment.
					doc.getDocumentElement().normalize();

					/* loading the service details*/
					Element serviceNode = doc.getDocumentElement();
					// This one service object is shared by every detail built from this file.
					IntegrationServices serviceObj = getServiceObj(serviceNode);

					/* loading the allowed values  */
					Map<String,List<String>> allowedValues = new HashMap<String,List<String>>();
					
					// Only the first allowed-values element found under the root is read, and a
					// file without one leaves the map empty.
					Element allowedValuesElement = (Element) serviceNode.getElementsByTagName("allowed-values").item(0);

					if(allowedValuesElement != null) {
						NodeList allowedValuesList = allowedValuesElement.getElementsByTagName("allowed-value");
						for(int allowedValueIndex = 0; allowedValueIndex < allowedValuesList.getLength(); allowedValueIndex++) {
							Element eachAllowedValue = (Element) allowedValuesList.item(allowedValueIndex);
							// The map key is the set's name attribute, and a repeated name
							// replaces the earlier list.
							allowedValues.put(eachAllowedValue.getAttribute("name"), getTextNodeValues(eachAllowedValue.getElementsByTagName("value")));
						}
					}

					/*loading the function meta*/
					NodeList functionList = serviceNode.getElementsByTagName("function");
					// The function search matches at any depth under the root, in document order.
					for(int j = 0; j < functionList.getLength() ; j++) {
						Element functionNode = (Element) functionList.item(j);
						List<IntegrationDetail> integrationDetailList = loadIntegrationDetail(functionNode, allowedValues, serviceObj);
						for(int integrationDetailIndex = 0; integrationDetailIndex < integrationDetailList.size(); integrationDetailIndex++) {
							// Details are registered one at a time in name order, so a failure
							// partway leaves the earlier ones of this file registered.
							IntegrationEngine.loadFunctionDetail(integrationDetailList.get(integrationDetailIndex));
						}
					}
	
				}			
			}           
		}  
		catch (Exception ex) {
			// Reached for a failure in any file, including a non-numeric operator, after which no
			// further files are read.
			LOGGER.log(Level.SEVERE, ":::Error while loading integration meta:::", ex);
		}

	}

	private static IntegrationServices getServiceObj(Element serviceNode) {
		String serviceName = serviceNode.getAttribute("name");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so an absent
		// attribute or any other text means false.
		boolean isDefaultConn = Boolean.parseBoolean(serviceNode.getAttribute("isDefaultConn"));
		// The hasAttribute check makes a missing attribute null rather than a blank string.
		String defaultConnectionLinkName = serviceNode.hasAttribute("defaultConnectionLinkName") ? serviceNode.getAttribute("defaultConnectionLinkName") : null;
		String helpLink = serviceNode.hasAttribute("helpLink") ?  serviceNode.getAttribute("helpLink") : null ;
		return new IntegrationServices(serviceName, isDefaultConn, defaultConnectionLinkName, helpLink);
	}

	private static List<IntegrationDetail> loadIntegrationDetail(Element functionNode, Map<String,List<String>> allowedValues, IntegrationServices serviceObj) throws Exception {
		List<IntegrationDetail> integrationDetailList = new ArrayList<IntegrationDetail>();
		
		String packageName = functionNode.getAttribute("package");
		// The operator must be an integer, or Integer.valueOf throws and the whole load stops.
		int operator = Integer.valueOf(functionNode.getAttribute("operator"));
		// Each of these flags defaults to false when its attribute is absent.
		boolean isConnectionFun = functionNode.hasAttribute("isConnection") ?  Boolean.parseBoolean(functionNode.getAttribute("isConnection")) : false;
		boolean isDefaultBlackListFun = functionNode.hasAttribute("defaultBlockList") ?  Boolean.parseBoolean(functionNode.getAttribute("defaultBlockList")) : false;
		boolean isUserIndepedentTask = functionNode.hasAttribute("isUserIndepedentTask") ?  Boolean.parseBoolean(functionNode.getAttribute("isUserIndepedentTask")) : false;
		boolean isDeprectedTask = functionNode.hasAttribute("isDeprecatedTask") ? Boolean.parseBoolean(functionNode.getAttribute("isDeprecatedTask")) : false;

		// loading names
		Element namesNode = (Element) functionNode.getElementsByTagName("names").item(0);
		NodeList nameNodeList = namesNode.getElementsByTagName("name");
		// Each name becomes a separate detail, so one function element can register several
		// aliases.
		List<String> nameList = getTextNodeValues(nameNodeList);

		// loading args 
		Element argsNode = (Element) functionNode.getElementsByTagName("args").item(0);
		// This stays null when there is no args element, so argument-less functions carry null
		// rather than an empty array.
		IntegrationParam[] integrationParamArray = null;
		if(argsNode != null) {
			NodeList argsList = argsNode.getElementsByTagName("arg");
			integrationParamArray = new IntegrationParam[argsList.getLength()]; 
			for(int argIndex = 0; argIndex < argsList.getLength(); argIndex++){
				Element eachArgNode = (Element) argsList.item(argIndex);
				String name = eachArgNode.getAttribute("name");
				String allowedValuesName = eachArgNode.getAttribute("allowed-values");
				boolean isConnection = eachArgNode.hasAttribute("isConnection") ?  Boolean.parseBoolean(eachArgNode.getAttribute("isConnection")) : false ; 
				List<String> argTypes = getTextNodeValues(eachArgNode.getElementsByTagName("argType"));
				// The set name is resolved against this file's map only, and a name not in the map
				// yields null allowed values.
				integrationParamArray[argIndex] = new IntegrationParam(name, argTypes, (allowedValuesName != null ? allowedValues.get(allowedValuesName) : null), isConnection );
			}
		}
		// loading returnType 
		Element returnTypesNode = (Element) functionNode.getElementsByTagName("returnTypes").item(0);
		// Only the first returnType with text is used, and any later ones are ignored.
		String[] returnType = { getTextNodeValues(returnTypesNode.getElementsByTagName("returnType")).get(0) };

		for(int nameIndex = 0; nameIndex < nameList.size() ; nameIndex++) {
			// Every alias shares the same return type array and param array instances.
			integrationDetailList.add(new IntegrationDetail(returnType,operator,false, packageName, nameList.get(nameIndex), integrationParamArray, isConnectionFun, isDefaultBlackListFun, isUserIndepedentTask, serviceObj, isDeprectedTask));
		}
		
		return integrationDetailList;
	}
	
	/**
	 * This keeps an element only when its first child is a text node, so a value led by a comment
	 * or a nested element is dropped.
	 */
	private static List<String> getTextNodeValues(NodeList textNodeList) {
		List<String> valuesList = new ArrayList<String>(textNodeList.getLength());
		for(int i=0; i < textNodeList.getLength(); i++) {
			Element nameNode = (Element) textNodeList.item(i);
			if(nameNode.getFirstChild().getNodeType() == Node.TEXT_NODE ) {
				valuesList.add(nameNode.getFirstChild().getTextContent());
			}
		}
		return valuesList;
	}

	public static void main(String[] ars) {
		// Runs the loader on its own, reading the same folder as a normal load.
		loadIntegrationMeta();
	}
}
