/*
 * Funnels every limit-error overload into one call on the UserExecutionDetails held by the
 * referencer's system properties, filling defaults for missing arguments: line -1 when no tree is
 * given, isInternal false, formId null. fileLimitExcep is the statement-limit shortcut, and
 * fileError simply rethrows a prepared exception.
 */
package com.zoho.deluge.error;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.limitation.UserExecutionDetails;

import org.antlr.runtime.tree.CommonTree;

public class ErrorUtil {

    public static void fileError(ExecutionException eex)
    {
        throw eex;
    }

    public static void throwLimitError(ExecutionReferencer referencer,Integer type,Integer limitationType,String warning,CommonTree tree)
    {
        throwLimitError(referencer, type, limitationType, warning, tree, Boolean.FALSE);
    }

    public static void throwLimitError(ExecutionReferencer referencer,Integer type,Integer limitationType,String warning,int lineNo)
    {
        throwLimitError(referencer, type, limitationType, warning, lineNo, Boolean.FALSE);
    }
    
    public static void throwLimitError(ExecutionReferencer referencer,Integer type,Integer limitationType,String warning,int lineNo,boolean isInternal)
    {
        throwLimitError(referencer, type, limitationType, warning, lineNo, isInternal,null);
    }
    
    /**
     * The line comes from the ANTLR tree node; a null tree gives -1.
     */
    public static void throwLimitError(ExecutionReferencer referencer,Integer type,Integer limitationType,String warning,CommonTree tree,boolean isInternal)
    {
        int line = -1;
        if(tree!=null)
        {
            line= tree.getLine();
        }
        throwLimitError(referencer, type, limitationType, warning, line, isInternal,null);
    }

    /**
     * The referencer must be non-null because its system properties are read first. This method
     * throws nothing itself; any throw comes from UserExecutionDetails.throwLimitError.
     */
    public static void throwLimitError(ExecutionReferencer referencer,Integer type,Integer limitationType,String warning,int lineNo,boolean isInternal,Long formId)
    {
        UserExecutionDetails executionDetail = referencer.getSystemProperties().getUserExecutionDetails();
        executionDetail.throwLimitError(referencer, type, limitationType, warning, lineNo,isInternal,formId);
    }


    /**
     * Uses type 0, no limitation type and the "statementLimitExceed" warning key.
     */
    public static void fileLimitExcep(ExecutionReferencer referencer,CommonTree statementTree)
    {
        throwLimitError(referencer,0,null,"statementLimitExceed", statementTree);
    }

    public static void fileLimitExcep(ExecutionReferencer referencer,int lineNo)
    {
        throwLimitError(referencer,0,null,"statementLimitExceed", lineNo);
    }
}
