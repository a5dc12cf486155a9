/*
 * Rewrites subtrees while an ANTLR parser builds its AST: the parser attaches each child through
 * addChild, and this adaptor first reshapes the child based on the parent's and child's token
 * types, then hands it to the base adaptor. Call subtrees become a type-29 "FUNCTION" node over a
 * type-810 name node, and multi-part namespaces are merged into one name. Children of type-91
 * nodes are rebuilt from raw source tokens into type-808 text nodes joined by "+" nodes, and
 * quoted contents are re-parsed by a fresh adaptor with its own token stream. Function definitions
 * under type-116 nodes are registered in the shared symbol table. Source text is recovered by
 * token index, so the stored token stream must be the one the parser reads.
 */
package com.zoho.deluge.execute.adaptor;

import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.grammar.ApplicationParser;
import com.zoho.workengine.parser.grammar.ApplicationParser_ExpressionParser;
import com.zoho.workengine.parser.grammar.ExpressionLexer;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.tool.ANTLRCaseInSensitiveStringStream;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;

/**
 * Class used to define custom tree structure
 *
 * Numeric values compared against node and token types are parser token types.
 */
@SuppressWarnings("unchecked")
public class WorkEngineTreeAdaptor extends CommonTreeAdaptor
{

    /**
     * Used only to record failures that addChild catches and does not rethrow.
     */
    private static final Logger OUT = Logger.getLogger(WorkEngineTreeAdaptor.class.getName());
    /**
     * Receives each user function definition found in the tree and is asked whether a parameter
     * type names a form; it is also handed to every nested adaptor.
     */
    SymbolTable applicationBean = null;
    /**
     * Its token indexes must match the start and stop indexes recorded on the nodes, because
     * addChild slices it to recover the original source text of a subtree.
     */
    CommonTokenStream tokenStream = null;
    boolean isUpdate = false;
    boolean isCustomParsing = false;
    String logtemp;

    /**
     * Both references are kept as given; the stream should be the one feeding the parser that uses
     * this adaptor.
     */
    public WorkEngineTreeAdaptor(SymbolTable delugeAppBean, CommonTokenStream tokenStream)
    {
        this.tokenStream = tokenStream;
        this.applicationBean = delugeAppBean;
    }

    /**
     * Every node is a plain CommonTree, which the casts in addChild and the helper methods depend
     * on.
     */
    public Object create(Token payload)
    {
        return new CommonTree(payload);
    }

    /**
     * At most one branch below applies, chosen by parent and child types; the rewritten child is
     * then attached unless it was dropped. A PopulateException is rethrown, while any other
     * exception is logged, and the child is then not attached.
     */
    @Override
    public void addChild(Object t, Object child)
    {        
        CommonTree prnt = (CommonTree) t;
        CommonTree cht = (CommonTree) child;
        boolean isAddObj = true;
        try
        {
            // A null or nil node counts as type -1, so the type tests below need no separate null
            // checks.
            int parentType = prnt != null && !prnt.isNil() ? prnt.getType() : -1;
            int childType = cht != null && !cht.isNil() ? cht.getType() : -1;
            if (parentType == 32)
            {
                // Under a type-32 parent the call is rebuilt as a bare name node that carries its
                // arguments, without the FUNCTION wrapper.
                cht = correctFunction(cht, true);
            }
            else if (parentType == 116 && childType == 29)
            {
                // A type-29 child under a type-116 parent is a definition whose first child holds
                // the name along with the namespace (37), parameters (35) and return type (38)
                // subtrees.
                CommonTree childTree = (CommonTree) cht.getChild(0);
                String functionName = childTree.getText();
                // get functionName + nameSpace
                CommonTree nameSpaceTree = (CommonTree) childTree.getFirstChildWithType(37);
                if (nameSpaceTree != null)
                {
                    String nameSpace = nameSpaceTree.getChild(0).getText();
                    functionName = nameSpace != null ? nameSpace + "." + functionName : functionName;
                }
                // The definition is registered in the symbol table and then attached unchanged.
                addToUserDefinedFunc(childTree);
            }
            else if (!prnt.isNil() && childType == 29)
            {
                // Anywhere else under a non-nil parent, the type-29 wrapper is unwrapped to its
                // first child, which takes over the wrapper's token range so that the rebuilt
                // FUNCTION node spans the same source.
                CommonTree tempTree = (CommonTree) cht.getChild(0);
                int srtInd = cht.getTokenStartIndex();
                int stopInd = cht.getTokenStopIndex();
                tempTree.setTokenStartIndex(srtInd);
                tempTree.setTokenStopIndex(stopInd);
                cht = correctFunction(tempTree, false);
            }
            else if (parentType == 29 && childType == 135)
            {
                // A type-135 node directly under a type-29 node becomes a bare name node.
                cht = correctFunction(cht, true);
            }
            else if (parentType == -1 && childType == 91 && cht.getChildCount() == 0)
            {
                // An empty type-91 node added to a nil or missing parent is dropped.
                isAddObj = false;
            }
            else if (parentType == 91 && (childType != 733 && childType != 734))
            {
                // Under a type-91 parent, every child other than types 733 and 734 is rebuilt so
                // that literal source text becomes type-808 nodes joined with embedded expressions
                // by "+" nodes.
                CommonTree childTree = null;
                int tokenStartInd = cht.getTokenStartIndex();
                int tokenStopInd = cht.getTokenStopIndex();
                int childCnt = cht.getChildCount();
                // Only direct children are checked, and a type-809 part is looked for only when
                // there is no type-808 part.
                CommonTree scriptLetTree = (CommonTree) cht.getFirstChildWithType(87);
                CommonTree constantTree = (CommonTree) cht.getFirstChildWithType(808);
                if(constantTree == null)
                {
                	constantTree = (CommonTree) cht.getFirstChildWithType(809);
                }
                if (cht.getType() != 87 && cht.getType() != 808 && cht.getType() != 809 && scriptLetTree == null && constantTree == null)
                {
                    // When the child has no type-87 or quoted part of its own or beneath it, its
                    // whole token range collapses into one type-808 node; getCompleteString leaves
                    // out tokens of types 87, 739 and 740.
                    String value = getCompleteString(tokenStream.getTokens(tokenStartInd, tokenStopInd));
                    int ind = value.indexOf("\n");
                    ind = ind > 0 ? ind : value.length();
                    String tmpValue = value.substring(0, ind);
                    tmpValue = tmpValue.replaceAll("[^a-zA-Z0-9]", "");
                    if (tmpValue.length() < 0)
                    {
                        value = value.substring(ind, value.length());
                    }
                    cht = new CommonTree(new CommonToken(808, value));
                }
                else if (cht.getType() != 808 && cht.getType() != 809)
                {
                    // With several children the source range is walked left to right: text between
                    // children becomes type-808 nodes, and each node is folded in with
                    // populateChildNodes, giving a left-nested "+" chain. tmpStartInd marks where
                    // the next text segment begins.
                    if (childCnt > 1)
                    {
                        int tmpStartInd = tokenStartInd;
                        int tmpEndInd = tokenStopInd;
                        childTree = new CommonTree(new CommonToken(748, "+"));
                        for (int exprInd = 0; exprInd < childCnt; exprInd++)
                        {
                            CommonTree eachNode = (CommonTree) cht.getChild(exprInd);
                            if (eachNode.getType() == 87)
                            {
                                // For a type-87 child, the text from the current position through
                                // the child's first token is added, then the child node itself.
                                tmpEndInd = eachNode.getTokenStartIndex();
                                String value = getCompleteString(tokenStream.getTokens(tmpStartInd, tmpEndInd));
                                childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808, value)));
                                childTree = populateChildNodes(childTree, eachNode);
                                // The next text segment begins at this child's last token.
                                tmpStartInd = eachNode.getTokenStopIndex();
                            }
                            else if (eachNode.getType() == 808 || eachNode.getType() == 809)
                            {
                                // Text before a quoted child stops just before its token and is
                                // closed with the matching quote character, a single quote for 809
                                // and a double quote for 808, so the quote stays in the literal
                                // text.
                                tmpEndInd = eachNode.getTokenStartIndex() - 1;
                                String value = getCompleteString(tokenStream.getTokens(tmpStartInd, tmpEndInd));
                                String sep = eachNode.getType() == 809 ? "'" : "\"";
                                childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808, value + sep)));
                                String tmp = eachNode.getText();
                                // The outer quote characters are stripped. If the content opens
                                // "<%=" without a closing "%>", the texts of the following
                                // children are appended until "%>" appears or the children run
                                // out, and exprInd moves past the children consumed. For example,
                                // content x <%=y followed by a child %> gives x <%=y"%> before the
                                // trailing-quote check.
                                tmp = tmp.substring(1, tmp.length()-1);
                                if (tmp.contains("<%=") && !tmp.contains("%>"))
                                {
                                    tmp += sep;
                                    while (tmp.contains("<%=") && !tmp.contains("%>") && exprInd < childCnt - 1)
                                    {
                                        exprInd++;
                                        eachNode = (CommonTree) cht.getChild(exprInd);
                                        tmp += eachNode.getText();
                                    }
                                    if(tmp.endsWith(sep))
                                    {
                                    	tmp = tmp.substring(0,tmp.length()-1);
                                    }
                                }
                                try
                                {
                                    // The string's content is re-lexed and parsed as an inline
                                    // HTML expression with a new adaptor, then passed through
                                    // addChild under a synthetic type-91 parent so the same
                                    // rewriting applies to it; any parse failure is logged and
                                    // only the leading text is kept.
                                    ExpressionLexer expLex = new ExpressionLexer(new ANTLRCaseInSensitiveStringStream(tmp + sep));
                                    // This local tokenStream hides the field inside the try block,
                                    // so the nested parse never reads the outer stream.
                                    CommonTokenStream tokenStream = new CommonTokenStream(expLex);
                                    ApplicationParser expParser = new ApplicationParser(tokenStream);
                                    WorkEngineTreeAdaptor workEngineTreeadap = new WorkEngineTreeAdaptor(applicationBean, tokenStream);                                    
                                    expParser.setTreeAdaptor(workEngineTreeadap);
                                    ApplicationParser_ExpressionParser.inlineHtmlExpr_return inlineHtml = expParser.inlineHtmlExpr();
                                    CommonTree htmlExprTree =  inlineHtml.getTree();                                                                       
                                    CommonTree parentTree = new CommonTree(new CommonToken(91,"HTML_EXPR"));
                                    workEngineTreeadap.addChild(parentTree,htmlExprTree);                                                                                           
                                    childTree = populateChildNodes(childTree,(CommonTree)parentTree.getChild(0));
                                }
                                catch(Exception e)
                                {
                                    OUT.log(Level.SEVERE, "Error in Tree adapter", e);
                                	
                                }
                                // The next segment starts after the quoted child, so its tokens
                                // are not copied again as plain text.
                                tmpStartInd = eachNode.getTokenStopIndex() + 1;
                            }
                            else if(exprInd == childCnt - 1)
                            {
                            	 // Any other child adds nothing by itself, except the last one,
                            	 // after which the rest of the source up to the child's end is
                            	 // appended as text.
                            	 tmpEndInd = cht.getTokenStopIndex();
                                 String value = getCompleteString(tokenStream.getTokens(tmpStartInd, tmpEndInd));
                                 if(value != "")	
                                 {
                                	 childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808,value)));
                                 }
                            }
                        }
                        // A "+" holding one operand is unwrapped. For example, a single text
                        // segment leaves "+"(text) and becomes just the text node.
                        if (childTree.getType() == 748 && childTree.getChildCount() == 1)
                        {
                            childTree = ((CommonTree) childTree.getChild(0));
                        }
                        cht = childTree;
                    }
                    else if (cht.getType() == 87 && childCnt > 1)
                    {
                        List<CommonToken> tokens = tokenStream.getTokens(cht.getTokenStartIndex() + 2, cht.getTokenStopIndex() - 1);
                        String value = getStringTillToken(tokens, 740, false);
                        if (value.length() > 0)
                        {
                            CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
                            childTree = new CommonTree(new CommonToken(808, value));
                            tmpTree.addChild(childTree);
                            tmpTree.addChild(cht);
                            cht = tmpTree;
                        }
                        value = getStringTillToken(tokens, 739, true);
                        if (value.length() > 0)
                        {
                            CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
                            tmpTree.addChild(cht);
                            childTree = new CommonTree(new CommonToken(808, value));
                            tmpTree.addChild(childTree);
                            cht = tmpTree;
                        }
                    }
                }
                else {
                    // A child that is itself quoted (808 or 809) is split into three parts. Text
                    // before the quote, plus the quote, becomes the left operand. The inner
                    // content, re-parsed as an inline HTML expression, is appended next. Text
                    // after the closing quote becomes the right operand.
                    String nodeVal = cht.getText();
                    List<CommonToken> tokens = tokenStream.getTokens(cht.getTokenStartIndex(), cht.getTokenStopIndex());
                    String sep = cht.getType() == 809 ? "'" : "\"";
                    String value = getStringTillToken(tokens, sep, false);
                    value = value + sep;
                    if (value.length() > 0)
                    {
                        CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
                        childTree = new CommonTree(new CommonToken(808, value));
                        tmpTree.addChild(childTree);
                        cht = tmpTree;
                    }
                    // Content is only re-parsed when it holds more than whitespace.
                    nodeVal = nodeVal.substring(1, nodeVal.length() - 1);
                    if (nodeVal.trim().length() > 0)
                    {
                        try
                        {
                            // The nested parse mirrors the one above, but its result is appended
                            // to the "+" node built from the leading text.
                            ExpressionLexer expLex = new ExpressionLexer(new ANTLRCaseInSensitiveStringStream(nodeVal + sep));
                            CommonTokenStream tokenStream = new CommonTokenStream(expLex);
                            ApplicationParser expParser = new ApplicationParser(tokenStream);
                            WorkEngineTreeAdaptor workEngineTreeadap = new WorkEngineTreeAdaptor(applicationBean, tokenStream);                                    
                            expParser.setTreeAdaptor(workEngineTreeadap);
                            ApplicationParser_ExpressionParser.inlineHtmlExpr_return inlineHtml = expParser.inlineHtmlExpr();
                            CommonTree htmlExprTree =  inlineHtml.getTree();                                                                       
                            CommonTree parentTree = new CommonTree(new CommonToken(91,"HTML_EXPR"));
                            workEngineTreeadap.addChild(parentTree,htmlExprTree);                                                      
                            cht = populateChildNodes(cht,(CommonTree)parentTree.getChild(0));
                        }
                        catch(Exception e){ OUT.log(Level.SEVERE, "Error in Tree adapter", e); }
                    }
                    // Scanning in reverse keeps the source text that follows the last token
                    // starting or ending with the quote character.
                    value = getStringTillToken(tokens, sep, true);
                    if (value.length() > 0)
                    {
                        CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
                        tmpTree.addChild(cht);
                        childTree = new CommonTree(new CommonToken(808, value));
                        tmpTree.addChild(childTree);
                        cht = tmpTree;
                    }
                }
            }
            else if (childType == 37)
            {
                // A type-37 namespace child has its parts merged into a single name node.
                cht = convertProperNameSpace(cht);
            }
            else if (childType == 174){
                // A type-174 node becomes one token of its second child's type, with both
                // children's texts joined; for example, children "a" and "b" give "ab".
                String val = cht.getChild(0).getText() + cht.getChild(1).getText();
                cht = new CommonTree(new CommonToken(cht.getChild(1).getType(), val));                
            }
            else if(parentType == 179 && cht.getChild(0) != null && cht.getChild(0).getType() == 54)
            {
                // Under a type-179 parent whose child begins with a type-54 node, the first child
                // of the type-744 entry is replaced by a type-808 node holding its raw source
                // text.
                CommonTree attributesTree = (CommonTree) cht.getChild(0);
                CommonTree contentTree =  (CommonTree) attributesTree.getFirstChildWithType(744);
                if(contentTree != null)
                {
                    CommonTree cntTree = (CommonTree) contentTree.getChild(0);
                    List<CommonToken> tokens = tokenStream.getTokens(cntTree.getTokenStartIndex(), cntTree.getTokenStopIndex());
                    // Token type -1 is ANTLR's end-of-file type, so the text is collected up to
                    // EOF or to the end of the range.
                    String value = getStringTillToken(tokens, -1, false);
                    if (value.length() > 0)
                    {                       
                        CommonTree jsonTree = new CommonTree(new CommonToken(808, value));
                        contentTree.setChild(0, jsonTree);
                    }
                }
            }
            if (isAddObj)
            {
                super.addChild(prnt, cht);
            }
        }
        catch(PopulateException pex)
        {
            // A PopulateException goes on up to the parser's caller instead of being logged.
            throw pex;
        }
        catch (Exception ex) 
        {
            OUT.log(Level.SEVERE, "Error in Tree adapter", ex);
        }
    }

    /**
     * Returns the same node: when it has more than one child, all of them are replaced by one
     * type-810 child whose text joins theirs in order, e.g. parts "x" and "y" give "xy"; a single
     * child stays as it is.
     */
    private CommonTree convertProperNameSpace(CommonTree nameSpaceTree)
    {
        int strInd = nameSpaceTree.getTokenStartIndex();
        int stopInd = nameSpaceTree.getTokenStopIndex();
        if (nameSpaceTree.getChildCount() > 1)
        {
            String nameSpace = "";
            for (int nameSpaceInd = 0; nameSpaceInd < nameSpaceTree.getChildCount(); nameSpaceInd++)
            {
                nameSpace += ((CommonTree) nameSpaceTree.getChild(nameSpaceInd)).getText();
            }
            nameSpaceTree.replaceChildren(0, nameSpaceTree.getChildCount() - 1, new CommonTree(new CommonToken(810, nameSpace)));
        }
        // The token range is captured before the replacement and set again afterwards, so the node
        // still covers its original source.
        nameSpaceTree.setTokenStartIndex(strInd);
        nameSpaceTree.setTokenStopIndex(stopInd);
        return nameSpaceTree;
    }

    /**
     * Builds a Hashtable with keys functionName and returnType, plus nameSpace and params when
     * those subtrees exist, and adds it to the symbol table. The return type is "VOID" unless a
     * type-38 subtree is present; in that case its first child's text, upper-cased, is mapped
     * through BuiltInFunctions.getDelugeReturnType.
     */
    private void addToUserDefinedFunc(CommonTree functionTree) throws Exception
    {
        String functionName = functionTree.getText();
        String nameSpace = null;
        String returnType = "VOID";
        Hashtable<String, Object> functionDetails = new Hashtable<String, Object>();
        // Only the first child of the namespace subtree is used, which matches the single merged
        // name that convertProperNameSpace produces.
        CommonTree nameSpaceTree = (CommonTree) functionTree.getFirstChildWithType(37);
        if (nameSpaceTree != null)
        {
            nameSpace = ((CommonTree) nameSpaceTree.getChild(0)).getText();
            functionDetails.put("nameSpace", nameSpace);
        }
        CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
        Hashtable<Integer, String> paramDetails = null;
        if (paramTree != null)
        {
            paramDetails = addParameters(paramTree);
            functionDetails.put("params", paramDetails);
        }
        // return_type
        CommonTree returnTypeTree = (CommonTree) functionTree.getFirstChildWithType(38);
        if (returnTypeTree != null)
        {
            returnType = BuiltInFunctions.getDelugeReturnType(((CommonTree) returnTypeTree.getChild(0)).getText().toUpperCase());
        }

        functionDetails.put("functionName", functionName);
        functionDetails.put("returnType", returnType);
        applicationBean.addFunction(functionDetails);
    }

    /**
     * Maps each parameter position (0-based) to a type name. A type-36 parameter takes its first
     * child's text, and any other parameter defaults to "STRING". Types that BuiltInFunctions
     * reports as user-defined argument types are converted with getDelugeArgType.
     */
    private Hashtable<Integer, String> addParameters(CommonTree paramsTree) throws Exception
    {
        String paramType = null;
        boolean isNViewVariable = false;
        Hashtable<Integer, String> paramDetails = new Hashtable<Integer, String>();
        for (int paramInd = 0; paramInd < paramsTree.getChildCount(); paramInd++)
        {
            isNViewVariable = true;
            CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
            paramType = "STRING";
            if (paramTree.getType() == 36)
            {
                paramType = ((CommonTree) paramTree.getChild(0)).getText();
            }
            String delugeParamType = paramType;
            // isNViewVariable is reset to true for each parameter and turns false only for mapped
            // argument types, so only unmapped type names are checked against forms.
            if (BuiltInFunctions.isUserDefinedArgType(paramType))
            {
                delugeParamType = BuiltInFunctions.getDelugeArgType(paramType);
                isNViewVariable = false;
            }
            paramDetails.put(paramInd, delugeParamType);
            VariableDataType varType = VariableDataType.getInstance(delugeParamType, isNViewVariable);
            varType.setSeqNo(paramInd);
            // For an unmapped type that names a form in the symbol table, the variable type is
            // linked to that form's NView.
            if (isNViewVariable && applicationBean.hasForm(delugeParamType))
            {
                varType.setRefNView(applicationBean.getNView(delugeParamType));
            }
        }
        return paramDetails;
    }

    /**
     * Appends nodeVal to a "+" chain, merging adjacent type-808 text. "+"(A,"x") plus "y" becomes
     * "+"(A,"xy"). "+"(A,B) plus C becomes "+"("+"(A,B),C). An empty "+" plus "t" becomes
     * "+"("t").
     */
    public CommonTree populateChildNodes(CommonTree childTree, final CommonTree nodeVal)
    {
        boolean isAdded = false;
        if(childTree != null && childTree.getChildCount() == 2 && childTree.getChild(1).getType() == 808 && nodeVal.getType() == 808)
        {
            CommonTree siblingTree = new CommonTree(new CommonToken(808, childTree.getChild(1).getText() + nodeVal.getText()));
            childTree.setChild(1, siblingTree);
            isAdded = true;
        }
        // A null tree or a full binary "+" is wrapped as the left operand of a new "+" node, which
        // keeps the chain left-nested.
        if ((childTree == null || childTree.getChildCount() >= 2) && !isAdded)
        {
            CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
            tmpTree.addChild(childTree);
            childTree = tmpTree;
        }
        CommonTree siblingTree = (CommonTree) childTree.getChild(0);
        // Text added to a "+" whose first operand is text is merged into that operand instead of
        // being added as a new child.
        if (childTree.getChildCount() > 0 && siblingTree.getType() == 808 && nodeVal.getType() == 808)
        {
            siblingTree = new CommonTree(new CommonToken(808, siblingTree.getText() + nodeVal.getText()));
            childTree.setChild(0, siblingTree);
        }
        else if (!isAdded)
        {
            childTree.addChild(nodeVal);
        }
        return childTree;
    }

    /**
     * Joins token texts in order but leaves out tokens of types 87, 739 and 740; a null list gives
     * an empty string.
     */
    public String getCompleteString(final List<CommonToken> tokensList)
    {
        String value = "";
        if (tokensList == null)
        {
            return value;
        }
        for (int i = 0; i < tokensList.size(); i++)
        {
            CommonToken tk = tokensList.get(i);
            int tkType = tk.getType();
            if (tkType != 87 && tkType != 740 && tkType != 739)
            {
                value += tk.getText();
            }
        }
        return value;
    }

    /**
     * Collects token text up to the first token of the given type and returns all of it if none
     * matches. In reverse mode it scans from the end and keeps the text in source token
     * order.
     */
    public String getStringTillToken(final List<CommonToken> tokensList, final int tokenType, final boolean isReverse)
    {
        String value = "";
        int totalToken = tokensList.size();
        for (int i = 0; i < totalToken; i++)
        {
            // For example, tokens p, q, r where q has tokenType give "p" when scanning forward and
            // "r" in reverse.
            int ind = isReverse ? totalToken - (i + 1) : i;
            CommonToken tk = tokensList.get(ind);
            int tkType = tk.getType();
            if (tkType == tokenType)
            {
                return value;
            }
            value = isReverse ? tk.getText() + value : value + tk.getText();
        }
        return value;
    }
    
    /**
     * Text-matching variant: it stops at the first token whose text equals or starts with
     * stillVal, or, when stillVal is a quote character, ends with it. For example, with tokens x,
     * "y", z and a double quote, it returns "x" forward and "z" in reverse.
     */
    public String getStringTillToken(final List<CommonToken> tokensList, final String stillVal, final boolean isReverse)
    {
        boolean isSpecialChar = stillVal.equals("\"") || stillVal.equals("'");
        String value = "";
        int totalToken = tokensList.size();
        for (int i = 0; i < totalToken; i++)
        {
            int ind = isReverse ? totalToken - (i + 1) : i;
            CommonToken tk = tokensList.get(ind);
            String tkVal = tk.getText();
            if (tkVal.equals(stillVal) || tkVal.startsWith(stillVal) || ( tkVal.endsWith(stillVal) && isSpecialChar) )
            {
                return value;
            }
            value = isReverse ? tk.getText() + value : value + tk.getText();
        }
        return value;
    }

    /**
     * The name comes from the node's own text, or from its first child for types 29 and 135, and
     * that child is then skipped. The remaining children become the name node's children, and
     * nested type-135 arguments are converted into full FUNCTION form.
     */
    private CommonTree correctFunction(CommonTree functionTree, final boolean isTask)
    {
        int strtInd = functionTree.getTokenStartIndex();
        int stopInd = functionTree.getTokenStopIndex();
        
        String functionName = functionTree.getText();
        int startInd = 0;
        if (functionTree.getType() == 29 || functionTree.getType() == 135)
        {
            functionName = functionTree.getChild(0).getText();
            startInd = 1;
        } 
        CommonToken funcToken = new CommonToken(29, "FUNCTION");
        CommonToken funcNameToken = new CommonToken(810, functionName);
        // The name token takes the original start token index, and both new tokens copy the source
        // line only when it is positive.
        funcNameToken.setTokenIndex(strtInd);
        int line = functionTree.getLine();
        if (line > 0)
        {
            funcToken.setLine(line);
            funcNameToken.setLine(line);
        }
        CommonTree funcNode = new CommonTree(funcToken);
        CommonTree newFuncTree = new CommonTree(funcNameToken);
        for (int i = startInd; i < functionTree.getChildCount(); i++)
        {
            CommonTree argNode = (CommonTree) functionTree.getChild(i);
            if (argNode.getType() == 135)
            {
                argNode = correctFunction(argNode, false);
            }
            newFuncTree.addChild(argNode);
        }
        // Task form returns the name node without a wrapper; otherwise the FUNCTION node takes the
        // original token range so that source slicing still works on it.
        if (isTask)
        {
            return newFuncTree;
        }
        funcNode.addChild(newFuncTree);
        funcNode.setTokenStartIndex(strtInd);
        funcNode.setTokenStopIndex(stopInd);
        return funcNode;
    }
}
