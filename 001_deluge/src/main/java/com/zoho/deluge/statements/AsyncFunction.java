/*
 * Queues a function call to run asynchronously, with an optional tag. Both entry points follow the
 * same sequence. They count the async call and apply the async task limit, and refuse the call
 * inside an async execution. They then evaluate and length-check the tag, parse the function name
 * as a numeric ID and gather the argument values. Function details come from the function engine
 * or from the external interface, depending on DRE_SPECIFIC, and the argument count is checked
 * against the declared parameters. The arguments are then serialized to a string and handed with
 * the ID and tag to the referencer's async function interface. execute reads the call from the
 * parse tree, while executeUsingExpr reads it from the expressions passed to the constructor.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.EvalFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;
import com.zoho.deluge.v1.function.DelugeFunctionDetails;
import com.zoho.deluge.v1.function.DelugeFunctionParam;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class AsyncFunction extends StatementImpl{
	   private static final Logger LOGGER = Logger.getLogger(AsyncFunction.class.getName());
	   /**
	    * Read once when the class loads and shared by every instance. When true, details come from
	    * the function engine and arguments are keyed by parameter name; otherwise details come
	    * from the external interface and arguments are keyed by position.
	    */
	   private static final boolean DRE_SPECIFIC =  ClientServiceFactory.getInstance().isDRESpecific();
	   /**
	    * Set only by the expression-based constructor and read by executeUsingExpr; tagExpression
	    * stays null when the statement carries no tag.
	    */
	   private FunctionExpression functionExpression = null;
	   private DelugeExpression tagExpression = null;
	/**
	 * Tree-based form, where execute reads the queued call and optional tag from statementTree and
	 * both expression fields stay null.
	 */
	public AsyncFunction(CommonTree statementTree) {
		super(statementTree);
	}
	 

	protected AsyncFunction() {
	        super();
	    }

	/**
	 * Expression-based form with no tree, so executeUsingExpr takes its error lines from
	 * getLineUsingExpr.
	 */
	public AsyncFunction(FunctionExpression functionExpression, DelugeExpression tagExpression, int lineNo) {
	    super(null, lineNo);
	    this.functionExpression = functionExpression;
	    this.tagExpression = tagExpression;
	}

	    @Override
	    public void execute(ExecutionReferencer referencer) {
	        // The resultant's async counter is raised first, then ErrorUtil applies its async task
	        // limit for this call.
	        referencer.getResultant().asyncIncremental();
	        ErrorUtil.throwLimitError(referencer, Integer.valueOf(1047), Integer.valueOf(1), "asyncKeywordTaskWarn", statementTree);
	        EvalExpression evalExpr = EvalExpression.getInstance(referencer);
	        referencer.getExecutionRestrictions().validateRestrictStatement("ASYNCFUNCTION", statementTree.getLine());
	        // A call made while already running as an async function execution is refused, so
	        // async calls cannot nest.
	        if (referencer.getExecutionRestrictions().isAsyncFunctionExecution()) {
	            throw ExecutionException.getInstance(146, "asyncfunctionError", "asyncRecursionNotAllowed", statementTree.getLine());
	        }
	        // The function node is the first child of the queue node's child of type 321, or null
	        // when that child is missing, and its text is the function name.
	        CommonTree queueTree = (CommonTree) statementTree.getFirstChildWithType(321);
	        CommonTree functionTree = queueTree.getFirstChildWithType(32) != null ? (CommonTree) queueTree.getFirstChildWithType(32).getChild(0) : null;
	        String functionName = null;
	        if (functionTree != null) {
	            functionName = functionTree.getText();
	        }
	        String tagName = null;
	        // A second child of the queue node carries the tag. Its first child is evaluated as a
	        // STRING and may be at most 255 characters, so a 256-character tag is rejected.
	        if (queueTree.getChildCount() > 1) {
	            CommonTree tagTree = (CommonTree) queueTree.getChild(1).getChild(0);
	            tagName = (String) evalExpression(tagTree, DataTypes.DelugeType.STRING, referencer);
	            if (tagName.length() > 255) {
	                throw ExecutionException.getInstance(146, "asyncfunctionError", "tagLimitExceedsInAsync", new String[]{String.valueOf(255)}, statementTree.getLine());
	            }
	        }
	        // The name text is parsed as a numeric ID, for example "1024" gives 1024. Both
	        // branches below then replace it with the ID from the resolved details.
	        Long functionID = Long.valueOf(functionName);
	        String funcName=null;
	        DelugeFunctionParam[] paramDetails=new DelugeFunctionParam[0];
	        EvalFunction evalFunction = new EvalFunction(evalExpr);
			// The arguments are gathered here in the caller's context, and their count feeds the
			// parameter checks below.
			RunTimeArg argDetail = evalFunction.getArgumentDetails(functionTree,false,false, false);
	        List arglist = argDetail.getArgsValuesAsList();
	        if(DRE_SPECIFIC) {
        		FunctionTreeFunctionsExtractor functionsExtractor=new FunctionTreeFunctionsExtractor(functionTree, referencer);
        		functionsExtractor.parseFunctionTree();
        		FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor=functionsExtractor.getFunctionTreeInteractor();
        		FunctionEngine functionEngine=null;
        		DelugeFunctionDetails delugeFunctionDetails=null;
        		try {
	        		functionEngine=referencer.getFunctionEngine().getEngine(functionTreeInteractor,false);
	        		delugeFunctionDetails=(DelugeFunctionDetails) evalExpr.getReference().getFunctionEngine().getFunctionDetailsById(functionID);
        		}
        		catch(FunctionException e1) {
    				LOGGER.log(Level.SEVERE, "--new engine execution logger---", e1);
    				throw ExecutionException.getInstance(146, "asyncfunctionError", "asyncTaskErrorduetoTech", statementTree.getLine());
    			}
    			catch(NumberFormatException e){
    				delugeFunctionDetails=(DelugeFunctionDetails) functionEngine.getFunctionDetails(functionTreeInteractor.getFunctionIdentifier());
    			}
        		// The resolved details supply the final ID and the name used in later error
        		// messages. They also supply the declared parameters whose names key the
        		// serialized arguments.
        		functionID=delugeFunctionDetails.getId();
        		funcName=delugeFunctionDetails.getFunctionName();
        		paramDetails=delugeFunctionDetails.getArgumentDetails();
        		// Only too few arguments are refused. With three declared parameters and two
        		// passed the call fails, while three declared and four passed gets through this
        		// check.
        		if(paramDetails.length>arglist.size()) {
        			LOGGER.log(Level.INFO,"NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT");
        			throw ExecutionException.getInstance(118, "paramMisMatchExcep", "paramMisMatchDet", statementTree.getLine());
        		}
	        }else {
	        	FunctionDetailInterface functionDetail = null;
	        	try {
	            functionDetail = referencer.getExternal().getFunctionDetail(evalExpr.getSymbolTable().getOwnerZUID(), functionID);
	            functionID = functionDetail.getFunctionId();
	            funcName = functionDetail.getFunctionName();
	            // A null parameter list skips the count check entirely.
	            if(functionDetail.getparamDetails() != null && functionDetail.getparamDetails().size() > arglist.size()) {
	        			LOGGER.log(Level.INFO,"NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT");
	        			throw ExecutionException.getInstance(118, "paramMisMatchExcep", "paramMisMatchDet", statementTree.getLine());
	        	}
	        	}catch (Exception ex) {
					LOGGER.log(Level.INFO, "Error Occured in AsyncFunction :: " + functionID, ex);
					// The call error names the workflow when details were fetched and falls back
					// to the numeric ID otherwise.
					ExecutionException root=	ExecutionException.getInstance(1,"callFuncError","callFuncError",new String[] { functionDetail != null ? functionDetail.getWorkFlowName(referencer) : String.valueOf(functionID) },statementTree.getLine());
					if (ex instanceof ExecutionException) {
						ExecutionException eex = ((ExecutionException) ex);
						if(eex.getRootExcep()!=null) {
						// attach the call error at the end of the root exception chain
						ExecutionException parentRoot;
						// The walk follows getRootExcep to the last link, so a chain eex -> B
						// becomes eex -> B -> call error, without dropping B.
						parentRoot=eex.getRootExcep();
						while(parentRoot.getRootExcep()!=null) {
							parentRoot=parentRoot.getRootExcep();
						}
							parentRoot.setRootExcep(root);
						}else {
							// With no chain yet, the call error becomes the direct root.
							eex.setRootExcep(root);
						}
						ErrorUtil.fileError(eex);
					} else {
						// An exception that is not an ExecutionException is not filed itself; only
						// the call error built above is filed.
						ErrorUtil.fileError(root);
					}
				}
	        }
	        String argString = null;
	        try {
	        	if(DRE_SPECIFIC) {
	        		// The function-engine path keys each argument by its declared parameter name,
	        		// and the other path keys it by its position.
	        		argString = getArgumentString(argDetail,paramDetails);
	        	}else {
	        		argString = getArgumentString(argDetail);
	        	}
	        } catch (ExecutionException ex) {
				// The rebuilt error keeps the original code and keys but takes the resolved
				// function name as its only message argument, along with this statement's line.
				throw ExecutionException.getInstance(ex.getErrorCode(), ex.getCauseKey(), ex.getErrorKey(),
						new String[] { funcName }, statementTree.getLine());
			} catch (Exception ex) {
	            LOGGER.log(Level.INFO, "Exception while converting argumentlist to string::::", ex.getMessage());
	            // Any other serialization failure is filed as a technical async error.
	            ErrorConstants.fileError(146, "asyncfunctionError", "asyncTaskErrorduetoTech", statementTree.getLine());
	        }
	        // Only the resolved ID, the serialized arguments and the tag are handed on, together
	        // with the referencer.
	        referencer.getAsyncFunctionInterface().executeAsyncFunction(functionID, argString, tagName, referencer);
	    }

	    /**
	     * Same sequence as execute, but the call and tag come from the stored expressions and
	     * every error carries getLineUsingExpr.
	     */
	    @Override
	    public void executeUsingExpr(ExecutionReferencer referencer) {
	        referencer.getResultant().asyncIncremental();
	        ErrorUtil.throwLimitError(referencer, Integer.valueOf(1047), Integer.valueOf(1), "asyncKeywordTaskWarn", getLineUsingExpr());
	        referencer.getExecutionRestrictions().validateRestrictStatement("ASYNCFUNCTION", getLineUsingExpr());
	        if (referencer.getExecutionRestrictions().isAsyncFunctionExecution()) {
	            throw ExecutionException.getInstance(146, "asyncfunctionError", "asyncRecursionNotAllowed", getLineUsingExpr());
	        }
	        // One fresh expression context serves both the tag evaluation and the argument
	        // evaluation below.
	        ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
	        String functionName =  functionExpression.getFunctionName();
	        String tagName = null;
	        if (tagExpression != null) {
	            tagName = (String) evalExpression(tagExpression, DataTypes.DelugeType.STRING, executionContext);
	            if (tagName.length() > 255) {
	                throw ExecutionException.getInstance(146, "asyncfunctionError", "tagLimitExceedsInAsync", new String[]{String.valueOf(255)}, getLineUsingExpr());
	            }
	        }
	        Long functionID = Long.valueOf(functionName);
	        String funcName=null;
	        DelugeFunctionParam[] paramDetails=new DelugeFunctionParam[0];
	        // This is the expression-package EvalFunction, which reads arguments from
	        // functionExpression rather than from a tree.
	        com.zoho.deluge.execute.expression.EvalFunction evalFunction = new com.zoho.deluge.execute.expression.EvalFunction();
			RunTimeArg argDetail = evalFunction.getArgumentDetails(functionExpression, false, false,false, executionContext);
	        List arglist = argDetail.getArgsValuesAsList();
	        if(DRE_SPECIFIC) {
        		// The extractor works on the expression through its ForExecution methods instead
        		// of parsing a tree.
        		FunctionTreeFunctionsExtractor functionsExtractor=new FunctionTreeFunctionsExtractor(functionExpression, referencer);
        		functionsExtractor.parseFunctionTreeForExecution();
        		FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor=functionsExtractor.getFunctionTreeInteractorForExecution();
        		FunctionEngine functionEngine=null;
        		DelugeFunctionDetails delugeFunctionDetails=null;
        		try {
	        		functionEngine=referencer.getFunctionEngine().getEngine(functionTreeInteractor,false);
	        		delugeFunctionDetails=(DelugeFunctionDetails) referencer.getFunctionEngine().getFunctionDetailsById(functionID);
        		}
        		catch(FunctionException e1) {
    				LOGGER.log(Level.SEVERE, "--new engine execution logger---", e1);
    				throw ExecutionException.getInstance(146, "asyncfunctionError", "asyncTaskErrorduetoTech", getLineUsingExpr());
    			}
    			catch(NumberFormatException e){
    				delugeFunctionDetails=(DelugeFunctionDetails) functionEngine.getFunctionDetails(functionTreeInteractor.getFunctionIdentifier());
    			}
        		functionID=delugeFunctionDetails.getId();
        		funcName=delugeFunctionDetails.getFunctionName();
        		paramDetails=delugeFunctionDetails.getArgumentDetails();
        		if(paramDetails.length>arglist.size()) {
        			LOGGER.log(Level.INFO,"NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT");
        			throw ExecutionException.getInstance(118, "paramMisMatchExcep", "paramMisMatchDet", getLineUsingExpr());
        		}
	        }else {
	        	FunctionDetailInterface functionDetail = null;
	        	try {
	            // The owner comes from the referencer's symbol table, since this path has no
	            // EvalExpression.
	            functionDetail = referencer.getExternal().getFunctionDetail(referencer.getSymbolTable().getOwnerZUID(), functionID);
	            functionID = functionDetail.getFunctionId();
	            funcName = functionDetail.getFunctionName();
	            if(functionDetail.getparamDetails() != null && functionDetail.getparamDetails().size() > arglist.size()) {
	        			LOGGER.log(Level.INFO,"NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT");
	        			throw ExecutionException.getInstance(118, "paramMisMatchExcep", "paramMisMatchDet", getLineUsingExpr());
	        	}
	        	}catch (Exception ex) {
					LOGGER.log(Level.INFO, "Error Occured in AsyncFunction ::{0} " + functionID, ex);
					ExecutionException root=	ExecutionException.getInstance(1,"callFuncError","callFuncError",new String[] { functionDetail != null ? functionDetail.getWorkFlowName(referencer) : String.valueOf(functionID) },getLineUsingExpr());
					if (ex instanceof ExecutionException) {
						ExecutionException eex = ((ExecutionException) ex);
						if(eex.getRootExcep()!=null) {
						// attach the call error at the end of the root exception chain
						ExecutionException parentRoot;
						parentRoot=eex.getRootExcep();
						while(parentRoot.getRootExcep()!=null) {
							parentRoot=parentRoot.getRootExcep();
						}
							parentRoot.setRootExcep(root);
						}else {
							eex.setRootExcep(root);
						}
						ErrorUtil.fileError(eex);
					} else {
						ErrorUtil.fileError(root);
					}
				}
	        }
	        String argString = null;
	        try {
	        	if(DRE_SPECIFIC) {
	        		argString = getArgumentString(argDetail,paramDetails);
	        	}else {
	        		argString = getArgumentString(argDetail);
	        	}
	        	
	        } catch (ExecutionException ex) {
				throw ExecutionException.getInstance(ex.getErrorCode(), ex.getCauseKey(), ex.getErrorKey(),
						new String[] { funcName }, getLineUsingExpr());
			}catch (Exception ex) {
	            LOGGER.log(Level.INFO, "Exception while converting argumentlist to string::::", ex.getMessage());
	            ErrorConstants.fileError(146, "asyncfunctionError", "asyncTaskErrorduetoTech", getLineUsingExpr());
	        }
	        referencer.getAsyncFunctionInterface().executeAsyncFunction(functionID, argString, tagName, referencer);
	    }
	    
	    /**
	     * Builds one single-entry map per argument, keyed by its position as a string. Values 5
	     * and "a" become [{"0":5},{"1":"a"}] before AsyncList turns the list into the returned
	     * string.
	     */
	    @SuppressWarnings("unchecked")
		private String getArgumentString(RunTimeArg runTimeArg) throws Exception {
	        TSArrayList argArray = new TSArrayList();
	        List argValueList = runTimeArg.getArgsValuesAsList();
	        for (int i = 0; i < argValueList.size(); i++) {
	            TSHashMap argJson = new TSHashMap();
	            Object argValue = argValueList.get(i);
	            argJson.put(""+i, argValue);
	            argArray.add(argJson);
	        }
	        return new AsyncList(argArray).toString();
	    }
	    
	    /**
	     * Pairs the i-th argument with the i-th declared parameter and keys the entry by that
	     * parameter's name. Values 5 and "a" with parameters x and y become [{"x":5},{"y":"a"}].
	     */
	    @SuppressWarnings("unchecked")
		private String getArgumentString(RunTimeArg runTimeArg,DelugeFunctionParam[] paramdetails) throws Exception {
	        TSArrayList argArray = new TSArrayList();
	        List argValueList = runTimeArg.getArgsValuesAsList();
	        DelugeFunctionParam eachFunctionParam=null;
	        Object argValue=null;
	        for (int i = 0; i < argValueList.size(); i++) {
	            TSHashMap argJson = new TSHashMap();
	            eachFunctionParam=paramdetails[i];
	            argValue = argValueList.get(i);
	            argJson.put(eachFunctionParam.getName(), argValue);
	            argArray.add(argJson);
	        }
	        return new AsyncList(argArray).toString();
	    }
	}
