/*
 * Holds one converted result as a DelugeText built from the given string, and stays null until the
 * setter runs.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin.xml;

import com.zoho.deluge.v2.core.object.DelugeText;

public class XMLTemplateData {

	private DelugeText parsedXMLContent = null;

	public void setParsedXMLContent(String parsedXMLContent) {
		this.parsedXMLContent = DelugeText.getValueFromJavaObject(parsedXMLContent);
	}

	public DelugeText getParsedXMLContent() {
		return parsedXMLContent;
	}

}
