/*
 * Overrides the page scriptlet hook so it returns one fixed expression marker.
 */
package com.zoho.deluge.syntax;

public class MailHTMLSyntaxes extends DelugeSyntaxes{
	
	private static final String PAGE_SCRIPT_LET_EXPR="<EXPRESSION>";
	
	
	@Override
	public String getPageScriptLet() {
		return PAGE_SCRIPT_LET_EXPR;
	}

}
