/*
 * Rewrites ANTLR expression subtrees as the parser attaches them, so the finished tree has a
 * normalized shape. addChild checks the parent and child token types and sends the child through
 * correctFunction, convertProperNameSpace, token merging, or a rebuild of inline HTML from source
 * text, then passes the result to the base adaptor. The constructor's token stream must be the one
 * the parser reads, because node start and stop indexes are used to pull the original tokens back
 * out of it. Quoted strings inside HTML are reparsed by a nested lexer, parser and adaptor, and
 * the pieces are chained under "+" nodes by populateChildNodes.
 */
package com.zoho.deluge.execute.adaptor;

import com.zoho.workengine.parser.grammar.ApplicationParser;
import com.zoho.workengine.parser.grammar.ApplicationParser_ExpressionParser;
import com.zoho.workengine.parser.grammar.ExpressionLexer;
import com.zoho.workengine.parser.tool.ANTLRCaseInSensitiveStringStream;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;

// Numeric literals below are token types of the expression grammar.
public class WorkflowAdaptor extends CommonTreeAdaptor
{
	private static final Logger LOGGER = Logger.getLogger(WorkflowAdaptor.class.getName());
	/**
	 * Ranges passed to getTokens come from node start and stop indexes, so they only make sense
	 * against the stream the parser is reading.
	 */
	CommonTokenStream tokenStream = null;
	
	public WorkflowAdaptor(CommonTokenStream tokenStream)
	{
		this.tokenStream = tokenStream;
	}
	
	/**
	 * Wraps every token in a plain CommonTree, which keeps the CommonTree casts in addChild valid
	 * for nodes built by this adaptor.
	 */
	public Object create(Token payload)
	{
		return new CommonTree(payload);
	}
	
	
	/**
	 * Only the first matching branch rewrites the child. Null or nil nodes get type -1, so nil
	 * list roots never match a type test.
	 */
	@Override
	public void addChild(Object t, Object child)
	{
		CommonTree prnt = (CommonTree)t;
		CommonTree cht = (CommonTree)child;
		boolean isAddObj =true;
		int parentType = (prnt!=null && !prnt.isNil())?prnt.getType():-1;
		int childType = (cht!=null && !cht.isNil())?cht.getType():-1;
		if(parentType==32) {
			cht = correctFunction(cht,true);
		}else if(parentType==116&&childType==29) {
			CommonTree childTree = (CommonTree)cht.getChild(0);
			String functionName = childTree.getText();
			CommonTree nameSpaceTree = (CommonTree)childTree.getFirstChildWithType(37);
			if(nameSpaceTree!=null) {
				String  nameSpace = nameSpaceTree.getChild(0).getText();
				functionName = nameSpace!=null?(nameSpace+"."+functionName):functionName;					
			}
		}else if(!prnt.isNil()&&childType==29) {
			// The wrapper's token range is copied onto its first child before the rebuild, so the
			// FUNCTION node made by correctFunction spans the original source.
			CommonTree tempTree = (CommonTree)cht.getChild(0);
			int srtInd = cht.getTokenStartIndex();
			int stopInd = cht.getTokenStopIndex();
			tempTree.setTokenStartIndex(srtInd);
			tempTree.setTokenStopIndex(stopInd);
			cht = correctFunction(tempTree,false);
		}else if(parentType==29 && childType==135) {
			cht = correctFunction(cht,true);
		}else if(childType == 37) {
			cht = convertProperNameSpace(cht);
		} else if(childType == 174) {
			// The first two children's texts become one token typed like the second child, e.g.
			// "a" and "b" give a single node "ab".
			String val = cht.getChild(0).getText()+cht.getChild(1).getText();
			cht = new CommonTree(new CommonToken(cht.getChild(1).getType(), val));
		}	
		else if(parentType == 91 && childType!=733 && childType!=734) {
		     CommonTree childTree = null;
			int tokenStartInd = cht.getTokenStartIndex();
			int tokenStopInd = cht.getTokenStopIndex();
			int childCnt = cht.getChildCount();
			CommonTree scriptLetTree = (CommonTree)cht.getFirstChildWithType(87);
			CommonTree constantTree = (CommonTree)cht.getFirstChildWithType(808);
			if(constantTree == null) {
				constantTree = (CommonTree)cht.getFirstChildWithType(809);
			}
			
			// Neither a scriptlet nor a constant, so the child's whole source range collapses into
			// one 808 constant.
			if(cht.getType() != 87 && cht.getType() != 808 && cht.getType() != 809 && scriptLetTree==null  && constantTree==null) {
				String value = getCompleteString(tokenStream.getTokens(tokenStartInd,tokenStopInd));
				int ind = value.indexOf("\n");
				// An index of -1 (no newline) or 0 is treated as the full length.
				ind = ind<=0?value.length():ind;
				String tmpValue = value.substring(0, ind);
				tmpValue = tmpValue.replaceAll("[^a-zA-Z0-9]", "");
				if(tmpValue.length()<0) {
					value = value.substring(ind, value.length());
				}
				cht = new CommonTree(new CommonToken(808, value));
			} else if(cht.getType() != 808 && cht.getType() != 809) {
				if(childCnt > 1) { //For Script expression which contains both scriptlet & constantstring expression
					// tmpStartInd marks the first source token not yet emitted. Text between nodes
					// becomes 808 constants, and scriptlets are kept as nodes.
					int tmpStartInd = tokenStartInd;
					
					int tmpEndInd = tokenStopInd;
					childTree = new CommonTree(new CommonToken(748, "+"));
					for(int exprInd=0; exprInd<childCnt;exprInd++) {
						CommonTree eachNode= (CommonTree)cht.getChild(exprInd);
						
						if(eachNode.getType() == 87) {
							// getCompleteString drops tokens of types 87, 740 and 739, so only the
							// plain text before the scriptlet survives.
							tmpEndInd = eachNode.getTokenStartIndex();
							String value = getCompleteString(tokenStream.getTokens(tmpStartInd,tmpEndInd));
							childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808, value)));
							childTree = populateChildNodes(childTree, eachNode);	
							tmpStartInd = eachNode.getTokenStopIndex();
						} else if(eachNode.getType() == 808 || eachNode.getType() == 809) {
							// The range stops just before the string. The matching quote is
							// appended so the emitted text still opens the string.
							tmpEndInd = eachNode.getTokenStartIndex()-1;
							String value = getCompleteString(tokenStream.getTokens(tmpStartInd,tmpEndInd));
							String sep = eachNode.getType() == 809?"'":"\"";
							childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808, value+sep)));
							String tmp = eachNode.getText();
							tmp = tmp.substring(1, tmp.length()-1);
							// A string that opens "<%=" without "%>" keeps absorbing the texts of
							// following siblings until "%>" appears or the children run out, so a
							// split scriptlet is reparsed as one.
							if(tmp.contains("<%=") && !tmp.contains("%>")) {
								tmp +=sep;
								while(tmp.contains("<%=") && !tmp.contains("%>") && exprInd<childCnt-1) {
									exprInd++;
									eachNode= (CommonTree)cht.getChild(exprInd);
									tmp +=eachNode.getText();
								}
							}
							 try {
							 	// The inner text plus its closing quote is parsed with
							 	// inlineHtmlExpr. Placing the result under a 91 parent makes the
							 	// nested addChild apply this same HTML rewrite to it. On failure
							 	// the error is logged and the string's content is left out.
							 	ExpressionLexer expLex = new ExpressionLexer( new ANTLRCaseInSensitiveStringStream(tmp+sep));
							  	CommonTokenStream tokenStream =new CommonTokenStream(expLex); 
							  	ApplicationParser expParser =new ApplicationParser(tokenStream);				
							  	WorkflowAdaptor workEngineTreeadap = new WorkflowAdaptor(tokenStream);
							  	expParser.setTreeAdaptor(workEngineTreeadap);
							  	  ApplicationParser_ExpressionParser.inlineHtmlExpr_return inlineHtml = expParser.inlineHtmlExpr();
							   	CommonTree htmlExprTree = inlineHtml.getTree();
							  	CommonTree parentTree = new CommonTree(new CommonToken(91,"HTML_EXPR"));
							  	workEngineTreeadap.addChild(parentTree, htmlExprTree);
							  	childTree = populateChildNodes(childTree, (CommonTree)parentTree.getChild(0));
							 } catch(Exception e) {
							 	LOGGER.log(Level.SEVERE, "Error in Tree adapter", e);
							 }
							// The next text range begins after the string's last token.
							tmpStartInd = eachNode.getTokenStopIndex()+1;
						} else if(exprInd == childCnt-1){
							// Trailing text after the last scriptlet or string, up to the child's
							// stop index.
							tmpEndInd = cht.getTokenStopIndex();
							String value = getCompleteString(tokenStream.getTokens(tmpStartInd,tmpEndInd));
							if(value!="") {
								childTree = populateChildNodes(childTree, new CommonTree(new CommonToken(808, value)));
							}	
						}
					}
					// A "+" holding a single operand is replaced by that operand.
					if(childTree.getType()==748 && childTree.getChildCount()==1) {
						childTree =(CommonTree)childTree.getChild(0);
					}
					cht = childTree;
				} 
				else if(cht.getType()==87 && childCnt > 1) {
					// The first two tokens and the last token of the scriptlet range are skipped.
					// Text before the first 740 becomes a prefix, and text after the last 739
					// becomes a suffix, each joined with "+". For example, [a, b, 740, x, 739, c]
					// gives "+"("+"("ab", scriptlet), "c").
					List<CommonToken> tokens = tokenStream.getTokens(cht.getTokenStartIndex()+2, cht.getTokenStopIndex()-1);
					String value = getStringTillToken(tokens,740,false);
					if(value.length()>0) {
						CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
						childTree = new CommonTree(new CommonToken(808, value));
						tmpTree.addChild(childTree);
						tmpTree.addChild(cht);
						cht = tmpTree;
					}
					value = getStringTillToken(tokens,739,true);
					if(value.length()>0) {
						CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
						tmpTree.addChild(cht);
						childTree = new CommonTree(new CommonToken(808, value));
						tmpTree.addChild(childTree);
						cht = tmpTree;
					}
				}
			} else {
				// The child itself is a quoted constant. Text before its opening quote, the
				// reparsed inner content and text after its closing quote are chained together.
				String nodeVal = cht.getText();
				List<CommonToken> tokens = tokenStream.getTokens(cht.getTokenStartIndex(), cht.getTokenStopIndex());
				String sep = cht.getType() == 809?"'":"\"";
				// Reads forward until a token equals, starts with or ends with the quote
				// character; the quote is then re-added.
				String value = getStringTillToken(tokens,sep, false);
				value = value+sep;
				if(value.length()>0) {
					CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
					childTree = new CommonTree(new CommonToken(808, value));
					tmpTree.addChild(childTree);
					cht = tmpTree;
				}
				// The surrounding quote characters are stripped before reparsing, and the closing
				// quote is added back so the HTML grammar sees a terminated string.
				nodeVal = nodeVal.substring(1,nodeVal.length()-1);
				if(nodeVal.trim().length()>0) {
					try {
						ExpressionLexer expLex = new ExpressionLexer( new ANTLRCaseInSensitiveStringStream(nodeVal+sep));
					 	CommonTokenStream tokenStream =new CommonTokenStream(expLex); 
					 	ApplicationParser expParser =new ApplicationParser(tokenStream);				
					 	WorkflowAdaptor workEngineTreeadap = new WorkflowAdaptor(tokenStream);
					 	expParser.setTreeAdaptor(workEngineTreeadap);
					 	  ApplicationParser_ExpressionParser.inlineHtmlExpr_return inlineHtml = expParser.inlineHtmlExpr();
					  	CommonTree htmlExprTree = inlineHtml.getTree();
					 	CommonTree parentTree = new CommonTree(new CommonToken(91,"HTML_EXPR"));
					 	workEngineTreeadap.addChild(parentTree, htmlExprTree);
					  	cht = populateChildNodes(cht, (CommonTree)parentTree.getChild(0));
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, "Error in Tree adapter", e);
					}
				}
				// The same scan runs backwards to collect text after the closing quote.
				value = getStringTillToken(tokens,sep, true);
				if(value.length()>0) {
					CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
					tmpTree.addChild(cht);
					childTree = new CommonTree(new CommonToken(808, value));
					tmpTree.addChild(childTree);
					cht = tmpTree;
				}
			}
		
		} 
		if(isAddObj) {
			super.addChild(prnt, cht);
		}
	}
	
	/**
	 * Several children are joined into one 810 name, e.g. "a", ".", "b" give "a.b". The original
	 * token range is set again after replaceChildren.
	 */
	private CommonTree convertProperNameSpace(CommonTree nameSpaceTree) {
		int strInd = nameSpaceTree.getTokenStartIndex();
		int stopInd = nameSpaceTree.getTokenStopIndex();
		if(nameSpaceTree.getChildCount()>1) {
			String nameSpace = "";
			for(int nameSpaceInd=0; nameSpaceInd<nameSpaceTree.getChildCount(); nameSpaceInd++) {
				nameSpace +=nameSpaceTree.getChild(nameSpaceInd).getText();
			}
			nameSpaceTree.replaceChildren(0, nameSpaceTree.getChildCount()-1, new CommonTree(new CommonToken(810, nameSpace)));
		}
		nameSpaceTree.setTokenStartIndex(strInd);
		nameSpaceTree.setTokenStopIndex(stopInd);
		return nameSpaceTree;
	}

	/**
	 * Builds an 810 name node that carries the arguments. For types 29 and 135 the name is the
	 * first child and is not copied as an argument. Nested 135 arguments are rebuilt recursively
	 * in FUNCTION form. isTask returns the bare name node; otherwise it is wrapped in a 29
	 * FUNCTION node with the original token range. The line number is copied only when it is
	 * positive.
	 */
	private CommonTree correctFunction(CommonTree functionTree, boolean isTask) {
		int strtInd = functionTree.getTokenStartIndex();
		int stopInd = functionTree.getTokenStopIndex();
		String functionName = functionTree.getText(); 
		int startInd = 0;
		if(functionTree.getType()==29||functionTree.getType()==135) {
			functionName = functionTree.getChild(0).getText();
			startInd = 1;
		}
		CommonToken funcToken = new CommonToken(29,"FUNCTION");
		CommonToken funcNameToken = new CommonToken(810, functionName);
		int line = functionTree.getLine();
		if(line>0) {
			funcToken.setLine(line);
			funcNameToken.setLine(line);
		}
		CommonTree funcNode = new CommonTree(funcToken);
		CommonTree  newFuncTree = new CommonTree(funcNameToken);
		for(int i=startInd;i<functionTree.getChildCount();i++) {
			CommonTree argNode = (CommonTree)functionTree.getChild(i);
			if(argNode.getType()==135) {
				argNode = correctFunction(argNode, false);
			}
			newFuncTree.addChild(argNode);
		}
		if(isTask) {
			return newFuncTree;
		}
		funcNode.addChild(newFuncTree);
		funcNode.setTokenStartIndex(strtInd);
		funcNode.setTokenStopIndex(stopInd);
		return funcNode;
	}
	
	/**
	 * Appends nodeVal to a chain of "+" nodes with at most two operands each. Once a "+" is full,
	 * it is nested as the first operand of a new "+". Adjacent 808 constants are merged by
	 * concatenating their text: "+"(A, "x") plus "y" gives "+"(A, "xy"). A null childTree yields
	 * "+"(null, nodeVal).
	 */
	public CommonTree populateChildNodes(CommonTree childTree, CommonTree nodeVal) {
		boolean isAdded = false; //Flag to mark the node is added
		if(childTree!=null && childTree.getChildCount()==2 && childTree.getChild(1).getType() == 808 && nodeVal.getType() == 808 ) {
			CommonTree siblingTree = new CommonTree(new CommonToken(808,childTree.getChild(1).getText()+nodeVal.getText()));
			childTree.setChild(1, siblingTree);
			isAdded = true;
		}
		
		if((childTree==null||childTree.getChildCount()>=2) && !isAdded) {
			CommonTree tmpTree = new CommonTree(new CommonToken(748, "+"));
			tmpTree.addChild(childTree);
			childTree = tmpTree;
		}
		CommonTree siblingTree = (CommonTree)childTree.getChild(0);
		if(childTree.getChildCount()>0 && siblingTree.getType()==808 && nodeVal.getType() == 808) {
			siblingTree = new CommonTree(new CommonToken(808,siblingTree.getText()+nodeVal.getText()));
			childTree.setChild(0, siblingTree);
		} else if(!isAdded){
			childTree.addChild(nodeVal);
		}
		return childTree;
	}
	
	/**
	 * A null list gives an empty string.
	 */
	public String getCompleteString(List<CommonToken> tokensList) {
		String value = "";
		if(tokensList == null) {
			return value;
		}
		for(int i=0;i<tokensList.size();i++) {
			CommonToken tk = tokensList.get(i);
			int tkType = tk.getType();
			if(tkType != 87 && tkType != 740 && tkType != 739) {
				value += tk.getText();
			}
		}
		return value;
	}
	
	/**
	 * Collects token text from the front, or from the back when isReverse is set, and stops before
	 * the first token of tokenType. With no match, all the text is returned. Reversed over [a,
	 * 739, b, c] with 739, the result is "bc".
	 */
	public String getStringTillToken(List<CommonToken> tokensList, int tokenType, boolean isReverse) {
		String value = "";
		int totalToken = tokensList.size();
		for(int i=0;i<totalToken;i++) {
			int ind = isReverse?totalToken-(i+1):i;
			CommonToken tk = tokensList.get(ind);
			int tkType = tk.getType();
			if(tkType == tokenType) {
				break;
			}
			value = isReverse ? tk.getText() + value : value + tk.getText();
		}
		return value;
	}
	
	/**
	 * Stops at a token whose text equals or starts with stillVal, or, for a quote character, ends
	 * with it. Forward over ["x", "\"abc\"", "y"] with "\"", the result is "x".
	 */
	public String getStringTillToken(List<CommonToken> tokensList, String stillVal, boolean isReverse) {
		boolean isSpecialChar = stillVal.equals("\"") || stillVal.equals("'"); 
		String value = "";
		int totalToken = tokensList.size();
		for(int i=0;i<totalToken;i++) {
			int ind = isReverse?totalToken-(i+1):i;
			CommonToken tk = tokensList.get(ind); 
			String tkVal = tk.getText();
			if(tkVal.equals(stillVal) || tkVal.startsWith(stillVal) || (tkVal.endsWith(stillVal) && isSpecialChar)) {
				break;
			}
			value = isReverse ? tk.getText() + value : value + tk.getText();
		}
		return value;
	}
	
}
