// Stand-in for the platform's security helpers: XML parsers hardened against external entities, and a signature for internal calls.
package com.adventnet.iam.security;

import com.adventnet.workengine.service.ClientServiceFactory;

import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

	/** Most internal entity expansions a parser that allows a DTD will do. */
	public static final int ENTITY_EXPANSION_LIMIT = 1000;

	/** A parser that refuses any DTD, so no entity at all is expanded. */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		return createDocumentBuilder(false, false, null);
	}

	public static DocumentBuilder getDocumentBuilder(boolean allowInternalEntities, boolean validating, Properties features) throws ParserConfigurationException {
		return createDocumentBuilder(allowInternalEntities, validating, features);
	}

	/**
	 * A parser that never reads external entities or DTDs. With allowInternalEntities a DTD may declare
	 * internal entities, expanded at most ENTITY_EXPANSION_LIMIT times; without it any DTD is refused.
	 * Each feature is set to the boolean of its value.
	 */
	public static DocumentBuilder createDocumentBuilder(boolean allowInternalEntities, boolean validating, Properties features) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(allowInternalEntities);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", !allowInternalEntities);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		if (allowInternalEntities) {
			factory.setAttribute("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", String.valueOf(ENTITY_EXPANSION_LIMIT));
		}
		if (features != null) {
			for (Map.Entry<Object, Object> feature : features.entrySet()) {
				String name = String.valueOf(feature.getKey());
				boolean on = Boolean.parseBoolean(String.valueOf(feature.getValue()));
				if ("http://xml.org/sax/features/namespaces".equals(name)) {
					factory.setNamespaceAware(on);
				} else {
					factory.setFeature(name, on);
				}
			}
		}
		return factory.newDocumentBuilder();
	}

	/** The signature that internal service calls carry. */
	public static String sign() {
		return ClientServiceFactory.getInstance().getConnectionMeta().getISCSignature();
	}
}
