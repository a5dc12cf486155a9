// Stand-in for the script parser's error: a message key (or text) with its arguments and line, thrown unchecked from parser, adaptor and validators.
package com.zoho.workengine.parser.exception;

public class PopulateException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String messageKey;
    private final String[] args;
    private int lineNumber = -1;
    private String blockId;

    public PopulateException(String messageKey)
    {
        this(messageKey, new String[0], -1);
    }

    public PopulateException(String messageKey, int lineNumber)
    {
        this(messageKey, new String[0], lineNumber);
    }

    public PopulateException(String messageKey, String arg, int lineNumber)
    {
        this(messageKey, new String[] { arg }, lineNumber);
    }

    public PopulateException(String messageKey, String[] args, int lineNumber)
    {
        this(messageKey, args, lineNumber, -1, null, null);
    }

    /** The column and the detail and solution arguments are accepted but not shown. */
    public PopulateException(String messageKey, String[] args, int lineNumber, int columnNumber, String[] detailMsgArgs, String[] solnArgs)
    {
        super(messageKey);
        this.messageKey = messageKey;
        this.args = (args == null) ? new String[0] : args;
        this.lineNumber = lineNumber;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    /**
     * The message without the line: the key (or text) with each {i} replaced by args[i]; when the
     * text has no placeholder, the arguments follow it after ": ".
     */
    public String getOnlyMessage()
    {
        String text = String.valueOf(messageKey);
        boolean filled = false;
        for (int i = 0; i < args.length; i++) {
            String holder = "{" + i + "}";
            if (text.contains(holder)) {
                text = text.replace(holder, String.valueOf(args[i]));
                filled = true;
            }
        }
        if (!filled && args.length > 0) {
            text = text + ": " + String.join(", ", args);
        }
        return text;
    }

    @Override
    public String getMessage()
    {
        return (lineNumber == -1) ? getOnlyMessage() : "Error at line number : " + lineNumber + "\n" + getOnlyMessage();
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public void setLineNo(int lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public void setBlockId(String blockId)
    {
        this.blockId = blockId;
    }
}
