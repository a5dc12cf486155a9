// Stand-in for the platform's XML holder: the XML text that a conversion produced.
package com.adventnet.workengine.message;

public class XMLTemplateData {

	private String parsedXMLContent;

	public String getParsedXMLContent() {
		return parsedXMLContent;
	}

	public void setParsedXMLContent(String parsedXMLContent) {
		this.parsedXMLContent = parsedXMLContent;
	}
}
