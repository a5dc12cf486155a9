/*
 * Lexes a script once into an ANTLR TokenRewriteStream, then replaces names in it with ID strings
 * at token positions taken from parse-tree nodes. It handles function names, integration function
 * names with their connection argument, connections, special variables and operators. The
 * constructor does the lexing; callers then apply any number of replace methods and read the
 * result with getUserScript. The stream records deletions and insertions without shifting token
 * indices, so each replacement can use indices from the original tree. An exception in lexing or
 * in any replace sets one failure flag, after which replacements are skipped and getUserScript
 * returns null.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.grammar.ExpressionLexer;
import com.zoho.workengine.parser.tool.ANTLRCaseInSensitiveStringStream;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.TokenRewriteStream;
import org.antlr.runtime.TokenSource;
import org.antlr.runtime.tree.CommonTree;

public class NewFlowGenerator {
	private static final Logger LOGGER = Logger.getLogger(NewFlowGenerator.class.getName());
	private String userScript;
	/**
	 * Stays null when the script is null, and then getUserScript returns null.
	 */
	private TokenRewriteStream rewritter = null;
	/**
	 * Only ever set to true, never reset. Once set, every later replace call does nothing.
	 */
	private boolean exceptionThrow = Boolean.FALSE;

	/**
	 * constructor
	 * 
	 * @param userScript
	 */
	public NewFlowGenerator(String userScript) {
		this.userScript = userScript;
		// A null script skips lexing, so the flag stays false but the rewriter stays null.
		if (userScript != null) {
			try {
				parserScript();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
				this.exceptionThrow = Boolean.TRUE;
			}
		}
	}

	private void parserScript() {
		// The replace methods apply token indices from tree nodes to this lexing, so those trees
		// must come from parsing the same script text.
		ExpressionLexer expLex = new ExpressionLexer(new ANTLRCaseInSensitiveStringStream(userScript));
		CommonTokenStream tokenStream = new CommonTokenStream(expLex);
		// Only the lexer behind the CommonTokenStream is kept, and the rewrite stream pulls tokens
		// from it directly.
		TokenSource tokenSource = tokenStream.getTokenSource();
		this.rewritter = new TokenRewriteStream(tokenSource);
		// toString pulls every token from the lexer into the stream now, so later size() and get()
		// calls see the whole script.
		this.rewritter.toString();
	}

	public String getUserScript() {
		if(!this.exceptionThrow && this.rewritter != null){
			// The recorded deletions and insertions are applied only when the text is rendered
			// here; the underlying tokens are not changed.
			String script = this.rewritter.toString();
			return script;
		}
		return null;
	}

	/**
	 * replace id on statement
	 * 
	 * @param functionValTree
	 * @param isNameSpace
	 * @param functionId
	 */
	public void replaceFunctionId(CommonTree functionValTree, boolean isNameSpace, String functionId) {
		if(!this.exceptionThrow) {
			if (functionValTree != null) {
				int index = 0;
				String indexValue = null;
				try {
					// index and indexValue are set before any rewrite so the catch block can log
					// which token was being replaced.
					index = functionValTree.getToken().getTokenIndex();
					indexValue = functionValTree.getToken().getText();
					// With a namespace, the name spans several tokens. If it starts at 10 and the
					// scan meets the type 755 token at 13, tokens 10 to 12 are deleted and
					// functionId is inserted in their place.
					if (isNameSpace) {
						int endIndex = 0;
						int startIndex = index;
						// scan forward to the token of type 755 that ends the namespaced name
						while (index++ < rewritter.size()) {
							if (rewritter.get(index).getType() == 755) {
								endIndex = index - 1;
								break;
							}
						}
						rewritter.delete(startIndex, endIndex);
						rewritter.insertAfter(startIndex - 1, functionId);
						return;
					}
					// Without a namespace only the single name token is replaced. Deleting it and
					// inserting after the previous index puts functionId exactly where the name
					// was.
					rewritter.delete(index);
					rewritter.insertAfter(index - 1, functionId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter ::: index -{0} :: indexValue - {1} :: line -{2}", new Object[] { index, indexValue, functionValTree.getLine() });
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
					this.exceptionThrow = Boolean.TRUE;
				}
			}
		}
	}

	/**
	 * replace integration function and attached with connection
	 * 
	 * @param appNameSpaceDetail
	 * @param argumentTree
	 * @param integrationId
	 * @param completeFunctionName
	 * @param connectedServiceId
	 */
	public void replaceIntegrationFunctions(CommonTree appNameSpaceDetail, CommonTree argumentTree, Object integrationId, String completeFunctionName, Long connectedServiceId) {
		if(!this.exceptionThrow) {
			if (appNameSpaceDetail != null) {
				int index = 0;
				String indexValue = null;
				try {
					CommonTree appName = (CommonTree) appNameSpaceDetail.getChild(0);
					// Starting one before the app name's token means the first loop pass checks
					// that token itself. The deleted range runs from the app name up to the token
					// just before the type 755 token.
					index  = appName.getToken().getTokenIndex() - 1;
					indexValue = appName.getToken().getText();
					int toIndex = 0;
					int fromIndex = index+1;
					// scan forward to the token of type 755 that ends the namespaced name
					while (index++ < rewritter.size()) {
						if (rewritter.get(index).getType() == 755) {
							toIndex = index - 1;
							break;
						}
					}
					rewritter.delete(fromIndex, toIndex);
					// insertAfter takes an Object, so integrationId is written out through its
					// string form when the script is rendered.
					rewritter.insertAfter(fromIndex - 1, integrationId);
					List<Param> params = new ArrayList<>();
					// A name missing from nameVsFunctionMap makes get return null and this call
					// throw, which the catch turns into the failure flag. Params are collected in
					// the map's iteration order.
					FunctionsConfig.nameVsFunctionMap.get(completeFunctionName.toLowerCase()).getParams().forEach((k, v) -> params.add(v));
					if (argumentTree != null) {
						// Argument i is paired with the i-th collected param. Only the first
						// argument whose param is a connection has its token replaced with the
						// connected service ID string, and then the method returns.
						for (int argInd = 0; argInd < argumentTree.getChildCount(); argInd++) {
							Param param = params.get(argInd);
							if (param.isConnection()) {
								CommonTree argTree = (CommonTree) argumentTree.getChild(argInd);
								int connectionIdIndex = argTree.getToken().getTokenIndex();
								rewritter.delete(connectionIdIndex);
								rewritter.insertAfter(connectionIdIndex - 1, DelugeSyntaxes.getStringForId(connectedServiceId));
								return;
							}
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter ::: index -{0} :: indexValue - {1} :: line -{2}", new Object[] {index, indexValue, appNameSpaceDetail.getLine()});
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
					this.exceptionThrow = Boolean.TRUE;
				}
			}
		}
	}

	/**
	 * replace connection id to metadata id
	 * 
	 * @param connectionValTree
	 * @param connectedServiceId
	 */
	public void replaceConnectionIdInStatement(CommonTree connectionValTree, Long connectedServiceId) {
		if(!this.exceptionThrow) {
			if (connectionValTree != null) {
				int connectionIdIndex = 0;
				String indexValue = null;
				try {
					connectionIdIndex = connectionValTree.getToken().getTokenIndex();
					indexValue = connectionValTree.getToken().getText();
					// Only the single token at the node's index is swapped for the ID string of
					// connectedServiceId.
					rewritter.delete(connectionIdIndex);
					rewritter.insertAfter(connectionIdIndex - 1, DelugeSyntaxes.getStringForId(connectedServiceId));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter ::: index -{0} :: indexValue - {1} :: line -{2}", new Object[] { connectionIdIndex, indexValue, connectionValTree.getLine() });
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
					this.exceptionThrow = Boolean.TRUE;
				}
			}
		}
	}

	public void replaceSpecialVariableStatement(CommonTree groupTree, CommonTree variableTree, Long variableID) {
		if(!this.exceptionThrow) {
			if (variableTree != null) {
				int groupIdIndex = 0;
				String groupIndexValue = null;
				int variableIdIndex = 0;
				String variableIndexValue = null;
				try {
					variableIdIndex = variableTree.getToken().getTokenIndex();
					variableIndexValue = variableTree.getToken().getText();
					if(groupTree != null) {
						groupIdIndex = groupTree.getToken().getTokenIndex();
						groupIndexValue = groupTree.getToken().getText();
						// With a group, the whole span from the group token through the variable
						// token is replaced by one ID string; without a group, only the variable
						// token is.
						rewritter.delete(groupIdIndex, variableIdIndex);
						rewritter.insertAfter(groupIdIndex - 1, DelugeSyntaxes.getStringForId(variableID));
					} else {
						rewritter.delete(variableIdIndex);
						rewritter.insertAfter(variableIdIndex - 1, DelugeSyntaxes.getStringForId(variableID));
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter ::: index -{0} :: indexValue - {1}.{2} :: line -{3}", new Object[] { variableIdIndex, groupIndexValue, variableIndexValue, variableTree.getLine() });
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
					this.exceptionThrow = Boolean.TRUE;
				}
			}
		}
	}

	/**
	 * replace operator id to metadata id
	 * 
	 * @param connectionValTree
	 * @param connectedServiceId
	 */
	public void replaceOperatorIdInStatement(CommonTree connectionValTree, Long connectedServiceId) {
		if(!this.exceptionThrow) {
			if (connectionValTree != null) {
				int connectionIdIndex = 0;
				String indexValue = null;
				try {
					connectionIdIndex = connectionValTree.getToken().getTokenIndex();
					indexValue = connectionValTree.getToken().getText();
					// Same single-token swap as for connections: the token at the node's index is
					// replaced by the ID string of connectedServiceId.
					rewritter.delete(connectionIdIndex);
					rewritter.insertAfter(connectionIdIndex - 1, DelugeSyntaxes.getStringForId(connectedServiceId));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter ::: index -{0} :: indexValue - {1} :: line -{2}", new Object[] { connectionIdIndex, indexValue, connectionValTree.getLine() });
					LOGGER.log(Level.SEVERE, "New Script Token Rewritter Exception : ", e);
					this.exceptionThrow = Boolean.TRUE;
				}
			}
		}
	}
}
