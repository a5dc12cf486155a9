// Stand-in for the script parser's char stream: lookahead is lower-cased so keywords match in any case, while token text keeps its spelling.
package com.zoho.workengine.parser.tool;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;

public class ANTLRCaseInSensitiveStringStream extends ANTLRStringStream
{
    public ANTLRCaseInSensitiveStringStream(String input)
    {
        super(input);
    }

    /** Token text comes from substring, which reads the original characters. */
    @Override
    public int LA(int i)
    {
        int c = super.LA(i);
        return c == CharStream.EOF ? c : Character.toLowerCase(c);
    }
}
