// Stand-in for the script parser's validation warning: a message key with its arguments and line, kept with the workflow table.
package com.zoho.workengine.parser.exception;

public class Warning
{
    private final String messageKey;
    private final String[] args;
    private final int lineNumber;

    public Warning(String messageKey, String[] args, int lineNumber)
    {
        this.messageKey = messageKey;
        this.args = args;
        this.lineNumber = lineNumber;
    }
}
