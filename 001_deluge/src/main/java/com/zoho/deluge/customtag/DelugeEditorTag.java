/*
 * JSP tag that writes the HTML markup for a script editor page in place of the tag and skips any
 * tag body. The container calls the setters from the tag's attributes before calling doStartTag,
 * so each flag holds its default unless the page overrides it. doStartTag hands off to
 * createEditorObject, which reads only some of the flags. Each flag it reads either adds or drops
 * one block of markup, and scriptTag controls whether the client-side initialisation script is
 * appended.
 */
package com.zoho.deluge.customtag;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DelugeEditorTag extends BodyTagSupport
{
	private String value=null;
	private boolean lineNumber=true;
	private boolean matchBrackets=true;
	private boolean smartIndent=true;
	private boolean leftpane=true;
	private Integer indentUnit = 4;
	private boolean fullScreen = true ;
	private boolean autocompletion = true ;
	private boolean error = true ;
	private boolean hint = true ;
	private boolean find = true ;
	private boolean save = true ;
	private boolean execute = true;
	private boolean jumpToLine = true ;
	private boolean statusMessage = true;
	private boolean output = true;
	/**
	 * Unlike the other button flags, this one defaults to false, so the combined Save & Execute
	 * button appears only when the page turns it on.
	 */
	private boolean saveExecute = false;
	private boolean scriptTag=true;

	public boolean isOutput()
	{
		return output;
	}
	public void setOutput( boolean output )
	{
		this.output = output;
	}
	public boolean isExecute()
	{
		return execute;
	}
	public void setExecute( boolean execute )
	{
		this.execute = execute;
	}
	public boolean isStatusMessage()
	{
		return statusMessage;
	}
	public void setStatusMessage( boolean statusMessage )
	{
		this.statusMessage = statusMessage;
	}
	public boolean isLineNumber()
	{
		return lineNumber;
	}
	public void setLineNumber( boolean lineNumber )
	{
		this.lineNumber = lineNumber;
	}
	public boolean isMatchBrackets()
	{
		return matchBrackets;
	}
	public void setMatchBrackets( boolean matchBrackets )
	{
		this.matchBrackets = matchBrackets;
	}
	public boolean isSmartIndent()
	{
		return smartIndent;
	}
	public void setSmartIndent( boolean smartIndent )
	{
		this.smartIndent = smartIndent;
	}
	public boolean isLeftpane()
	{
		return leftpane;
	}
	public void setLeftpane( boolean leftpane )
	{
		this.leftpane = leftpane;
	}
	public Integer getIndentUnit()
	{
		return indentUnit;
	}
	public void setIndentUnit( Integer indentUnit )
	{
		this.indentUnit = indentUnit;
	}
	public boolean isFullScreen()
	{
		return fullScreen;
	}
	public void setFullScreen( boolean fullScreen )
	{
		this.fullScreen = fullScreen;
	}
	public boolean isAutocompletion()
	{
		return autocompletion;
	}
	public void setAutocompletion( boolean autocompletion )
	{
		this.autocompletion = autocompletion;
	}
	public boolean isError()
	{
		return error;
	}
	public void setError( boolean error )
	{
		this.error = error;
	}
	public boolean isHint()
	{
		return hint;
	}
	public void setHint( boolean hint )
	{
		this.hint = hint;
	}
	public boolean isFind()
	{
		return find;
	}
	public void setFind( boolean find )
	{
		this.find = find;
	}
	public boolean isSave()
	{
		return save;
	}
	public void setSave( boolean save )
	{
		this.save = save;
	}
	public boolean isJumpToLine()
	{
		return jumpToLine;
	}
	public void setJumpToLine( boolean jumpToLine )
	{
		this.jumpToLine = jumpToLine;
	}

	public String getValue()
	{
		return value;
	}
	
	public void setValue( String value )
	{
		this.value = value;
	}
	
	public boolean isSaveExecute()
	{
		return saveExecute;
	}
	public void setSaveExecute( boolean saveExecute )
	{
		this.saveExecute = saveExecute;
	}
	/**
	 * Prints the built markup to the page's writer and returns SKIP_BODY, so any content nested in
	 * the tag is never evaluated. Any exception, such as an IOException from println, is rethrown
	 * as an Error carrying only the fixed text "Exception".
	 */
	public int doStartTag()
	{
		try
		{
			JspWriter out = pageContext.getOut();
			String editorObj = createEditorObject();
			out.println( editorObj );
			return SKIP_BODY;
		}
		catch ( Exception ex )
		{
			throw new Error( "Exception" );
		}
	}

	/**
	 * Builds the markup in a fixed order: outer container, full-screen button, left pane,
	 * textarea, footer buttons, status line, output panel, closing tags, then the script. With the
	 * defaults (everything on except saveExecute), the result holds the full-screen button, the
	 * left pane, the Save Script and Execute buttons, the message container, the status line, the
	 * output panel and the script.
	 */
	public String createEditorObject()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append( "<div id=\"mainEditorContainer\"style=\"background:#FAFAFA;\">" );
	
		if ( isFullScreen() )
		{
			strBuf.append( "<div id=\"options\"><button id=\"btnFullScreen\"><img src=\"/codemirror_new/img/fullscreen.png\" width=\"20px\" height=\"20px\"/></button></div>\t" );
		}
		if ( isLeftpane() )
		{
			strBuf.append( "<div id=\"leftpane\"><table><tr><td id=\"delugeEditorLeftPane\"><div class=\"task-pane-header\" style=\"z-index:11;margin: 1px 0px 0px 0px;padding: 12px 11px 5px 10px;\">Deluge Tasks</div><div id=\"delugeLeftPane\" style=\"float:left;\"></div></td><td id=\"delugeEditorHideBtn\"><div class=\"showHideLeftPane\"><div class=\"showHideLine\"></div><div id=\"title-show-hide-deluge\" style=\"display:none\">Show/hide deluge tasks pane</div></div></td></tr></table></div>" );
		}
		strBuf.append( "<div id=\"editorContainer\" style='position:fixed;'><div id=\"main\"><textarea id=\"delugeCodeArea\" name=\"delugeCodeArea\"></textarea></div>" );
		strBuf.append( "<div id=\"bottomOpt\" class=\"freeflow-footer\">" );
		if ( isSave() )
		{
			strBuf.append( "<div class=\"freeflow-button\"><a href=\"javascript:void(0);\" class=\"script-button\" id=\"saveScriptButton\" onclick=\"delugeEditor.saveScript();\">Save Script</a></div>"  );
		}
		if ( isExecute() )
		{
			strBuf.append( "<div class=\"freeflow-button\"><a href=\"javascript:void(0);\" class=\"script-button\" id=\"executeScriptButton\" onclick=\"delugeEditor.executeScript();\">Execute</a></div>" );
		}
		if ( isSaveExecute() )
		{
			strBuf.append( "<div class=\"freeflow-button\"><a href=\"javascript:void(0);\" class=\"script-button\" id=\"saveExecuteScriptButton\" onclick=\"delugeEditor.saveExecuteScript();\">Save & Execute</a></div>" );
		}
		// The message container depends on execute, not save, and is placed after all the buttons.
		if ( isExecute() )
		{
			strBuf.append( "<div id=\"message-container\" style=\"float:right;\"></div>" );
		}
		strBuf.append( "<div class=\"deluge-tools\">" );
		strBuf.append( "<div class=\"shortkeys\" id=\"shortkeys\"><div class=\"shortkeys-img\"></div><div class=\"shortcut-content\"><div class=\"shortcut-heading\">Keyboard Shortcuts</div><div class=\"shortcut-keys\"></div></div></div></div>" );
		// Closes the bottomOpt footer; the tools div already closed itself on the line above.
		strBuf.append( "</div>" );
		// The status line needs both flags, so turning on statusMessage while save is off shows
		// nothing.
		if ( isSave() &&  isStatusMessage() )
		{
			strBuf.append( "<div class=\"script-status-success\" name=\"newstatusmessage\" id=\"newstatusmessage\">Script generated</div>" );
		}
		// The output panel is shown only when execute and output are both true.
		if ( isExecute() && isOutput() )
		{
			strBuf.append( "<div style=\"margin-top:5px;\" id=\"output-container\"> <h2 id=\"output-header\">Output</h2><pre id=\"output\"></pre></div>" );
		}
		// Closes editorContainer and then mainEditorContainer, so the script below lands outside
		// both.
		strBuf.append( "</div></div>" );
		if ( isScriptTag() ){
			// The boolean is concatenated as a bare true or false literal, so the client call is
			// told whether the left pane markup was emitted. The script runs after the textarea
			// above already exists in the page.
			strBuf.append( "<script>createDelugeEditor({leftPane:"+isLeftpane()+"});delugeEditor.loadAppMetaInfo();</script>" );
		}
		return strBuf.toString();
	}
	public boolean isScriptTag() {
		return scriptTag;
	}
	public void setScriptTag(boolean scriptTag) {
		this.scriptTag = scriptTag;
	}
}
