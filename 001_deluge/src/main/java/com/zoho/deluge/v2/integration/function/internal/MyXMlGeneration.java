/*
 * Each service element of one combined file becomes its own output document, holding the service
 * attributes, an allowed-values section and function elements with names, a return type and typed
 * args. main walks the services and then their functions. Functions with params go through
 * recursiveFunctionNode, which can emit several variants as trailing optional params are dropped.
 * Every emitted function is built by createAndAddFunctionNode and its create helpers. Types are
 * translated by getDelugeType and help addresses are chosen by getFunctionHelpLink.
 */
package com.zoho.deluge.v2.integration.function.internal;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Standalone tool that splits one combined services file into a file per service, in the layout
 * IntegrationMeta reads. Any exception ends the run and is printed with the service being
 * processed.
 */
public class MyXMlGeneration {
	public static void main(String[] args)  throws JSONException {
		String currentService = null;
		try {
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = 	documentFactory.newDocumentBuilder();

			String xpathExpression = "/services/service";
			XPath servicesConfigXPath =	XPathFactory.newInstance().newXPath();
			// Evaluating against an InputSource parses the fixed input file and returns every
			// service element directly under the services root.
			NodeList nodeList = (NodeList) servicesConfigXPath.evaluate(xpathExpression, new InputSource("/Users/user-0000/Desktop/MyXMLGeneration/integration_services.xml"), XPathConstants.NODESET);

			for (int i = 0; i < nodeList.getLength(); i++) {  		//Integration Nodes
				// A fresh document per service keeps each output file independent.
				Document document = documentBuilder.newDocument();
				Element serviceNode = (Element) nodeList.item(i);
				currentService = serviceNode.getAttribute("name");
				Element root = document.createElement("service");  
				// This also appends root to the document, making it the document element before
				// any children are added.
				createServiceNodeAttributes(servicesConfigXPath, document, root, serviceNode); 
				NodeList allowedValues = (NodeList) servicesConfigXPath.evaluate("allowed-values", serviceNode, XPathConstants.NODESET);
				if(allowedValues.getLength()>0) {
					// The imported copy belongs to the output document but is only read by
					// createAllowedModulesNode and never appended.
					Node allowedValuesToAdd = document.importNode((Element)allowedValues.item(0), true);
					createAllowedModulesNode(document, (Element) allowedValuesToAdd, root);
				}
				NodeList functionElements = (NodeList) servicesConfigXPath.evaluate("function", serviceNode, XPathConstants.NODESET);  
				for (int k = 0; k < functionElements.getLength(); k++) { //Integration Function Nodes
					Element functionElement = (Element) functionElements.item(k);
					// This detached copy is the working node for expansion, so edits to it never
					// touch the source document.
					Node firstDocImportedNode = document.importNode(functionElement, true);
					NodeList paramNodes = (NodeList) servicesConfigXPath.evaluate("param", functionElement, XPathConstants.NODESET); 
					if(paramNodes.getLength()>0) {						//Function having Param
						// Expansion starts at the last param and moves toward the first.
						recursiveFunctionNode(servicesConfigXPath, firstDocImportedNode, root, document,paramNodes.getLength()-1);
					}else           								//Function without any Param
					{
						// With no params, one function is written and it has no args element.
						createAndAddFunctionNode(document, firstDocImportedNode, paramNodes, root);
					}
				} 
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(document);
				// The output file is named after the service and placed in the same fixed folder.
				StreamResult result = new StreamResult(new File("/Users/user-0000/Desktop/MyXMLGeneration/"+serviceNode.getAttribute("name")+".xml"));
				transformer.transform(source, result);
			}        
		} catch (XPathExpressionException e) {
			// currentService is still null when the failure happens before the first service is
			// read.
			System.err.println("Failed while processing service: " + currentService);
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Failed while processing service: " + currentService);
			e.printStackTrace();
		}
	}


	/**
	 * A param counts as optional only when ismandatory is present and parses as false, and only
	 * the trailing run of optional params can be dropped. Example: for params a, b and c with b
	 * and c optional, the calls emit a, then a and b, then a, b and c, so the shortest variant
	 * comes first.
	 */
	private static void recursiveFunctionNode(XPath servicesConfigXPath, Node functionElement,
			Element root, Document document,int index)  throws DOMException, Exception {

		NodeList paramNodes = (NodeList) servicesConfigXPath.evaluate("param", functionElement, XPathConstants.NODESET);

		Element paramNode = (Element) paramNodes.item(index);
		if (paramNode.hasAttribute("ismandatory") && !Boolean.parseBoolean(paramNode.getAttribute("ismandatory")))
		{
			// importNode always makes a copy, even within the same document, so removing a param
			// here leaves functionElement whole for the emit after the recursion.
			Node functionElementDuplicate = document.importNode(functionElement, true);
			NodeList paramNodesListDuplicate = (NodeList) servicesConfigXPath.evaluate("param", functionElementDuplicate, XPathConstants.NODESET);
			paramNodesListDuplicate.item(index).getParentNode().removeChild(paramNodesListDuplicate.item(index)); //Removed the Param Node from the duplicate
			if(index != 0) {
				index--; 
				recursiveFunctionNode(servicesConfigXPath, functionElementDuplicate, root, document,index);
			}
			else { 
				// By this point every later param has been removed at a deeper level, so this list
				// is empty and the variant is written without an args element.
				NodeList emptyParamListNode = (NodeList) servicesConfigXPath.evaluate("param", functionElementDuplicate, XPathConstants.NODESET); 
				createAndAddFunctionNode(document, functionElement, emptyParamListNode, root);
			}
			// Function attributes come from functionElement while the args come from paramNodes,
			// the list before this level's removal.
			createAndAddFunctionNode(document, functionElement, paramNodes, root);
		} else {
			createAndAddFunctionNode(document, functionElement, paramNodes, root);
		}
	}

	private static void createAndAddFunctionNode(Document document, Node functionElement, NodeList paramNodes, Element root) throws DOMException, Exception {
		Element functionElementtoAdd = document.createElement("function");					
		// The fullname is split at its last dot, so "a.b.c" gives package "a.b" and name "c"; a
		// fullname with no dot makes substring throw and ends the run.
		String fullFunctionName  =((Element) functionElement).getAttribute("fullname").toString();
		String packageName = fullFunctionName.substring(0, fullFunctionName.lastIndexOf('.'));
		String name = fullFunctionName.substring(fullFunctionName.lastIndexOf('.')+1);
		functionElementtoAdd.setAttribute("package", packageName);
		// Only these two packages get defaultBlockList, and the alias function written below never
		// gets it.
		if((packageName.equals("zoho.salesiq.visitorsession") || packageName.equals("zoho.cliq.extension")))
		{
			functionElementtoAdd.setAttribute("defaultBlockList", "true");
		}
		// The operator is copied as text, and the loader later parses it as an integer.
		functionElementtoAdd.setAttribute("operator", ((Element) functionElement).getAttribute("operator").toString());
		functionElementtoAdd.setAttribute("method", ((Element) functionElement).getAttribute("method").toString());
		
		createFunctionNameNode(document, functionElementtoAdd, name);
		
		createReturnTypeNode(document, functionElementtoAdd, ((Element) functionElement).getAttribute("return").toString());
		
		String isConnection = createArgumentNode(document, functionElementtoAdd, paramNodes);
		
		// The attribute is written only when some arg is a connection, so its absence is read as
		// false by the loader.
		if(isConnection.equals("true"))
		{
			functionElementtoAdd.setAttribute("isConnection", isConnection);
		}
		root.appendChild(functionElementtoAdd);
		
		// An allowedFunctionName adds a second function with that package and name but the same
		// operator, return type and args.
		if(((Element) functionElement).hasAttribute("allowedFunctionName")) {
			Element functionElementtoAddAllowed = document.createElement("function");
			String allowedFunctionName  =((Element) functionElement).getAttribute("allowedFunctionName").toString();
			String allowedpackageName = allowedFunctionName.substring(0, allowedFunctionName.lastIndexOf('.'));
			String allowedname = allowedFunctionName.substring(allowedFunctionName.lastIndexOf('.')+1);
			functionElementtoAddAllowed.setAttribute("package",allowedpackageName);
			functionElementtoAddAllowed.setAttribute("operator", ((Element) functionElement).getAttribute("operator").toString());
			functionElementtoAddAllowed.setAttribute("method", ((Element) functionElement).getAttribute("method").toString());
			
			createFunctionNameNode(document, functionElementtoAddAllowed, allowedname);
			
			createReturnTypeNode(document, functionElementtoAddAllowed, ((Element) functionElement).getAttribute("return").toString());
			
			String isConnectiondup = createArgumentNode(document, functionElementtoAddAllowed, paramNodes);
			
			if(isConnectiondup.equals("true"))
			{
				functionElementtoAddAllowed.setAttribute("isConnection", isConnection);
			}
			root.appendChild(functionElementtoAddAllowed);
		}
	}
	
	private static void createServiceNodeAttributes(XPath servicesConfigXPath, Document document, Element newServiceElement, Element sourceServiceElement) throws XPathExpressionException {
		String serviceName = sourceServiceElement.getAttribute("name");
		newServiceElement.setAttribute("name",serviceName);
		newServiceElement.setAttribute("internal",sourceServiceElement.getAttribute("internal"));
		
		// A missing default-connection counts as true, and when it is false no isDefaultConn
		// attribute is written at all.
		boolean defaultConn = sourceServiceElement.hasAttribute("default-connection") ? Boolean.parseBoolean(sourceServiceElement.getAttribute("default-connection")) : true ;
		if(defaultConn) {
			newServiceElement.setAttribute("isDefaultConn","true");
			NodeList authentication = (NodeList) servicesConfigXPath.evaluate("authentication", sourceServiceElement, XPathConstants.NODESET);
			if(authentication.getLength()>0) {
				Element authElement = (Element) authentication.item(0) ;
				// Only the first authentication element supplies the default connection link name.
				newServiceElement.setAttribute("defaultConnectionLinkName", authElement.getAttribute("connectionname"));
			}
		}
		// A helpLink is always written, using a fallback address when the service is not listed.
		newServiceElement.setAttribute("helpLink", getFunctionHelpLink(serviceName));
		newServiceElement.setAttribute("connection", sourceServiceElement.getAttribute("connection"));
		
		document.appendChild(newServiceElement);
	}
	
	private static String createArgumentNode(Document document, Element functionElementtoAdd,NodeList paramNodes) throws DOMException, Exception {
		String isConnection="false";
		
		// An empty param list adds no args element, so the function is read as taking no
		// arguments.
		if(paramNodes.getLength()>0)
		{
			Element paramNodetoAdd = document.createElement("args");
			for (int indextoAdd = 0; indextoAdd < paramNodes.getLength(); indextoAdd++)
			{
				Element eachParamNode = (Element) paramNodes.item(indextoAdd);
				Element eachParamNodetoAdd = document.createElement("arg");
				eachParamNodetoAdd.setAttribute("name", eachParamNode.getAttribute("name"));
				
				if (eachParamNode.hasAttribute("allowed-values"))
				{
					eachParamNodetoAdd.setAttribute("allowed-values", eachParamNode.getAttribute("allowed-values"));
				}
				
				// An arg is marked as a connection only when its name is one of these six exact
				// spellings.
				if(eachParamNode.getAttribute("name").equals("connection_linkname") || eachParamNode.getAttribute("name").equals("connectionlinkName") || eachParamNode.getAttribute("name").equals("connections") || eachParamNode.getAttribute("name").equals("connection") || eachParamNode.getAttribute("name").equals("connection_name") || eachParamNode.getAttribute("name").equals("connectionName")) 
				{
					eachParamNodetoAdd.setAttribute("isConnection", "true");
					isConnection="true";
				}
				
				createArgTypeNodes(document, eachParamNodetoAdd, eachParamNode.getAttribute("type"));
				
				paramNodetoAdd.appendChild(eachParamNodetoAdd);
			}
			functionElementtoAdd.appendChild(paramNodetoAdd);
		}
		
		return isConnection;
	}
	
	private static void createArgTypeNodes(Document document, Element eachParamNodetoAdd, String argTypes) throws DOMException, Exception {
		// The type text is split on "|", so "String|List" becomes two argType nodes, STRING and
		// LIST.
		List<String> possibleTypes =  Arrays.asList(argTypes.split("\\|"));
		for(int paramTypeIndex = 0; paramTypeIndex < possibleTypes.size(); paramTypeIndex++)
		{
			Element eachArgTypetoAdd=document.createElement("argType");
			eachArgTypetoAdd.appendChild(document.createTextNode(getDelugeType(possibleTypes.get(paramTypeIndex).toLowerCase())));
			eachParamNodetoAdd.appendChild(eachArgTypetoAdd);
		}
	}

	private static void createFunctionNameNode(Document document, Element functionElementtoAdd, String name) {
		Element nameElementtoAdd = document.createElement("names");
		Element eachNameElement=document.createElement("name");
		eachNameElement.appendChild(document.createTextNode( name));
		nameElementtoAdd.appendChild(eachNameElement);
		functionElementtoAdd.appendChild(nameElementtoAdd);
	}
	
	private static void createReturnTypeNode(Document document, Element functionElementtoAdd,String returnType) throws DOMException, Exception {
		Element returnTypestoAdd = document.createElement("returnTypes");
		Element eachReturnElement=	document.createElement("returnType");
		eachReturnElement.appendChild(document.createTextNode( getDelugeType(returnType.toLowerCase())));
		returnTypestoAdd.appendChild(eachReturnElement);
		functionElementtoAdd.appendChild(returnTypestoAdd);
	}

	private static void createAllowedModulesNode(Document document, Element allowedValuesNode, Element root) {
		// Each child element becomes an allowed-value named by its tag, and each of its element
		// children becomes a lowercased value. Example: a status element holding elements with
		// text Open and Closed gives allowed-value "status" with the values "open" and "closed".
		Node allAllowedValues = document.createElement("allowed-values");

		NodeList allowedList =  allowedValuesNode.getChildNodes(); 
		for(int index = 0; index < allowedList.getLength(); index++)
		{
			Node nodeVal = allowedList.item(index);	
			if(nodeVal.getNodeType() == Node.ELEMENT_NODE)
			{
				Element keyElement = (Element) nodeVal;
				String keyName = keyElement.getNodeName();
				Element eachAllowedValue = document.createElement("allowed-value");
				eachAllowedValue.setAttribute("name", keyName);
				NodeList valueList = keyElement.getChildNodes(); 
				for(int l = 0 ; l < valueList.getLength(); l++)
				{
					Node node = valueList.item(l);
					if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element eachValueElement = document.createElement("value");
						eachValueElement.appendChild(document.createTextNode(node.getTextContent().toLowerCase()));
						eachAllowedValue.appendChild(eachValueElement);
					}
				}
				allAllowedValues.appendChild(eachAllowedValue);	
			}
		}
		root.appendChild(allAllowedValues);     
	}

	private static String getFunctionHelpLink(String serviceName) {
		// The map is rebuilt on every call, and exact-case service names select their own page.
		Map<String, String> helpLinkMap = new HashMap<String, String>();
		helpLinkMap.put("ZohoCRM", "https://www.zoho.com/deluge/help/script/crm-tasks.html");
		helpLinkMap.put("ZohoBooks", "https://www.zoho.com/deluge/help/script/books-tasks.html");
		helpLinkMap.put("ZohoPulse", "https://www.zoho.com/deluge/help/script/connect-tasks.html");
		helpLinkMap.put("ZohoDocs", "https://www.zoho.com/deluge/help/script/docs-tasks.html ");
		helpLinkMap.put("ZohoChat", "https://www.zoho.com/deluge/help/script/cliq-tasks.html");
		helpLinkMap.put("ZohoInvoice", "https://www.zoho.com/deluge/help/script/invoice-tasks.html");
		helpLinkMap.put("VirtualOffice", "https://www.zoho.com/deluge/help/script/mail-tasks.html");
		helpLinkMap.put("ZohoCreator", "https://www.zoho.com/deluge/help/script/creator-tasks.html");
		helpLinkMap.put("ZohoSign", "https://www.zoho.com/deluge/help/script/sign-tasks.html");
		helpLinkMap.put("Desk", "https://www.zoho.com/deluge/help/script/desk-tasks.html");
		if(helpLinkMap.containsKey(serviceName))
		{
			return helpLinkMap.get(serviceName);
		}
		return "https://www.zoho.com/deluge/help/";
	}

	private static String getDelugeType(String type) throws Exception{
		 // Callers lowercase the type first, so "Map" or "MAP" both reach this branch.
		 if("map".equals(type))
        {
            return "MAP";
        }
        if("list".equals(type))
        {
            return "LIST";
        }
        if("list_map".equals(type))
        {
            return "MAPLIST";
        }
        if("boolean".equals(type))
        {
            return "BOOLEAN";
        }
        // Both integer and long map to BIGINT, and list_map maps to MAPLIST.
        if("integer".equals(type) || "long".equals(type))
        {
            return "BIGINT";
        }
        if("string".equals(type))
        {
            return "STRING";
        }
        if("decimal".equals(type))
        {
            return "DECIMAL";
        }
        if("file".equals(type))
        {
            return "FILE";
        }
		// Any other type name throws, and main catches it, ending the run on that service.
		throw new Exception();
	}
}
