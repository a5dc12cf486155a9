/*
 * Turns a parsed expression tree into JSON entries for a builder view. updateExpressionDetails
 * picks a handler by the root node's token type, and each handler writes keys such as taskName,
 * formLinkName, criteria, fieldName, params, type and value into the JSONObject the caller passes
 * in. Text values come from the shared ExpressionGenerator through getExpressionString and
 * getCriteriaString, and data types come from the ExpressionValidator through getExpressionType.
 * Handlers only add or overwrite keys, so keys written by earlier calls stay visible; the type-48
 * branch depends on this when it checks for an existing type key.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides the generator and validator, so nothing carries over between calls except
 * what ends up in the caller's JSONObject.
 */
public class ExpressionGeneratorAsJSON { 
    
    protected static Logger logger = Logger.getLogger(ExpressionGeneratorAsJSON.class.getName());
	private ExpressionGenerator 	generator 		= null;
	private ExpressionValidator 	validator 		= null;
	
	/**
	 * Package-private, so code outside this package builds instances through getInstace.
	 */
	ExpressionGeneratorAsJSON(ExpressionGenerator generator,ExpressionValidator validator){
		this.generator = generator;
		this.validator = validator;
	}
	
	/**
	 * Builds a fresh instance on every call; nothing is cached or shared.
	 */
	public static ExpressionGeneratorAsJSON getInstace(ExpressionGenerator generator,ExpressionValidator validator){
		return new ExpressionGeneratorAsJSON(generator,validator);
	}
	
	/**
	 * Used both to look up forms for criteria and to read the app id and owner for packaged
	 * functions.
	 */
	public SymbolTable getAppBean(){
		return  generator.getAppBean();
	}
	
	/**
	 * Any token type not matched by a branch falls to the last branch, which writes the validated
	 * data type and the generated text of the whole expression.
	 */
	public void updateExpressionDetails(CommonTree expressionTree,JSONObject jsonObject) throws JSONException{
		int exprType = expressionTree.getType();
		// function call expressions
		if(exprType ==  29 ||  exprType ==  32 ){
				CommonTree functionTree = (CommonTree)expressionTree.getChild(0);
				updateFunctionDetails(functionTree,jsonObject,Boolean.FALSE);
		}else if (exprType == 14  || exprType ==  15){
        	updateInsertTask(expressionTree,jsonObject);
        }else if(exprType == 27){
         	updateAggregateDetails(expressionTree,jsonObject);
        }else if(exprType == 19){
            updateCrDataObjectDetail(expressionTree,jsonObject);
        }else if(exprType == 48){ 
         	updateCrDataObjectDetail(expressionTree,jsonObject);
        	 String fieldName = expressionTree.getChild(1).getText();
        	 if(expressionTree.getChild(2) != null && expressionTree.getChild(2).getType() != 39){
        		 fieldName = fieldName+"."+expressionTree.getChild(2).getText();
        	 }
        	jsonObject.put("fieldName",fieldName);
        	
        	// The listEnable key is only ever set to true here; when no type-136 child exists the
        	// key is left absent rather than set to false.
        	if(expressionTree.getFirstChildWithType(136) != null){
        		jsonObject.put("listEnable", true);
        	}
        	// type is recomputed from the whole expression only when the object already had a type
        	// key; otherwise this branch adds none.
        	if(jsonObject.has("type")){
        		jsonObject.remove("type");
        		String exprDataType = getExpressionType(expressionTree);
        		jsonObject.put("type", exprDataType);
        	}
        }else{
         	String exprDataType = getExpressionType(expressionTree);
        	jsonObject.put("type", exprDataType);
        	jsonObject.put("value", generator.getExpressionString(expressionTree));
        }
	}
	
	/**
	 * Returns null instead of throwing when validation fails and logs the message at INFO, so
	 * callers can end up putting a null type.
	 */
	public String getExpressionType(CommonTree statementTree){
		String exprType = null;
		try {
			exprType = validator.validateExpression(statementTree).getDataType(); 
		} catch (Exception ex) {
			logger.log(Level.INFO," Error on detecting expressionType for builder {0}",new String[]{ex.getMessage()});
		}
		     
		return exprType;
	}
	
	public void updateAggregateDetails(CommonTree aggTree,JSONObject jsonObject) throws JSONException{
		// The type is read from the whole aggregate node before aggTree is reassigned to its child
		// 0. From then on the fetch details and the lowercased functionName come from that inner
		// node, and fieldName comes from the first entry of its type-33 argument list.
		jsonObject.put("type",  getExpressionType(aggTree));
		aggTree = (CommonTree)aggTree.getChild(0);
		updateCrDataObjectDetail(aggTree,jsonObject);
		jsonObject.put("functionName",  aggTree.getText().toLowerCase());
		CommonTree argTree = (CommonTree)aggTree.getFirstChildWithType(33);
		if( argTree != null && argTree.getChildCount() > 0){
			jsonObject.put("fieldName",argTree.getChild(0).getText());
		}
		// Written last so it overwrites the FetchRecords value just set by
		// updateCrDataObjectDetail.
		jsonObject.put("taskName", "aggregateFunction");
	}
	
	/**
	 * Child 0 of the statement holds the form link name at its own child 0 and, optionally, a
	 * type-8 criteria node. The type-39 sort/range node hangs off the statement itself.
	 */
	public void updateCrDataObjectDetail(CommonTree fetStatement,JSONObject jsonObject) throws JSONException{
		jsonObject.put("taskName","FetchRecords");
		CommonTree doExpr = (CommonTree)fetStatement.getChild(0);
    	String fetFormLinkName = doExpr.getChild(0).getText();
        jsonObject.put("formLinkName", fetFormLinkName);   
        CommonTree boolExpr  = (CommonTree)doExpr.getFirstChildWithType(8);
        if(boolExpr != null){
        	 NView formBean = null;
    	     // Any failure in the form lookup is rethrown as PopulateException carrying
    	     // formNotExistInApp, the form name and the criteria's source line, so the original
    	     // exception is not passed on.
    	     try{
    	    	  formBean  = getAppBean().getNView(fetFormLinkName);
    	     }catch(Exception e){
    	         	throw new PopulateException("formNotExistInApp",fetFormLinkName,boolExpr.getLine());
    	     }
    	    
				String criteriaStr = generator.getCriteriaString((CommonTree)boolExpr.getChild(0),formBean);
				// A null criteria skips the rewrite; otherwise every ZC_INPUT becomes input before
				// it is stored.
				if(criteriaStr != null){
					criteriaStr = criteriaStr.replace("ZC_INPUT","input");
				}
			
        	jsonObject.put("criteria", criteriaStr);
        }
		if(fetStatement.getFirstChildWithType(39) != null){
            updateSortAndRangeClause((CommonTree)fetStatement.getFirstChildWithType(39),jsonObject);
		}
	}
	
	/**
	 * Builds a comma-separated sort string from the children of the type-40 node. Each child's
	 * text is followed by its own child's text only when it has exactly one child. For example, A
	 * with one child X and B with none give "A X,B".
	 */
	public void updateSortAndRangeClause(CommonTree sortRangeTree,JSONObject jsonObject) throws JSONException{
		CommonTree sortTree =  (CommonTree)sortRangeTree.getFirstChildWithType(40);
		if(sortTree != null){
			String sortStr = "";
			for(int i = 0; i < sortTree.getChildCount() ;i++){
				String srtFieldLinkName = sortTree.getChild(i).getText();
				CommonTree sortChildTree =  (CommonTree)sortTree.getChild(i);
				String idStr = srtFieldLinkName ;
				sortStr = sortStr +idStr;
				if(sortChildTree.getChildCount()==1){
					sortStr = sortStr + " " + sortChildTree.getChild(0).getText();
				}
				// The comma goes only between entries, so the string never ends with one.
				if(i+1 < sortTree.getChildCount()){
					sortStr = sortStr + ",";
				}
			}
			jsonObject.put("sort", sortStr);
		}
		// startRange is the generated text of the type-42 node's first child. endRange is taken
		// from the range node's child 1 by position, and only when there is more than one child.
		CommonTree rangeTree = (CommonTree)sortRangeTree.getFirstChildWithType(41);
		if(rangeTree != null){
			CommonTree fromExpr = (CommonTree)rangeTree.getFirstChildWithType(42);
			String fromExprStr = generator.getExpressionString((CommonTree)fromExpr.getChild(0));
			jsonObject.put("startRange", fromExprStr);
			if(rangeTree.getChildCount() > 1){
				CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
			    String toExprStr  = generator.getExpressionString((CommonTree)toExpr.getChild(0));
			    jsonObject.put("endRange", toExprStr);
			}
			
		}
	}
	
	/**
	 * First works out an app name and namespace from child 0 and builds completeFunctionName from
	 * them. It then takes exactly one branch: type 130, list or map tasks when isTask, openUrl,
	 * conditional statements, non-built-in functions (URL, packaged or org), executeXPath, or a
	 * generic value.
	 */
	public void updateFunctionDetails(CommonTree functionTree,JSONObject jsonObject,boolean isTask) throws JSONException{ 
		String functionName = functionTree.getText();
		// Child 0 counts as a qualifier only when it exists and is not the type-33 argument list;
		// a call with only arguments gets no app or namespace.
		CommonTree appNameSpaceDetail = functionTree.getChild(0) != null && functionTree.getChild(0).getType() != 33 ? (CommonTree)functionTree.getChild(0) : null;
		String appName = null;String namespace = null;
		// For qualifier type 28 or 191, the app name is the text of its child 0 and the namespace
		// is that child's child 0. When that child has two or more children, child 1 is used as
		// the namespace instead.
		if(appNameSpaceDetail != null && (appNameSpaceDetail.getType() == 28 || appNameSpaceDetail.getType() == 191)){
			CommonTree tempTree = (CommonTree)appNameSpaceDetail.getChild(0);
			appName =  tempTree.getText();
			namespace = tempTree.getChild(0).getText();
			 if(tempTree.getChildCount() > 1 ){
				 namespace = tempTree.getChild(1).getText();
			}
		}else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() == 1 ){
			namespace = appNameSpaceDetail.getChild(0).getText();
		}else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() > 1){
			appName =  appNameSpaceDetail.getChild(0).getText();
			CommonTree nameSpaceTree = (CommonTree)appNameSpaceDetail.getChild(1);
			if(nameSpaceTree.getChildCount() > 0){
				 namespace = nameSpaceTree.getChild(0).getText();
			}
		}
		// Each prefix is added only when non-null. For example, function f, namespace ns and app a
		// give "a.ns.f", while f with only ns gives "ns.f".
		String completeFunctionName = functionName;
	    completeFunctionName = namespace != null ? namespace +"."+completeFunctionName : completeFunctionName;
	    completeFunctionName = appName != null ? appName +"."+completeFunctionName : completeFunctionName;
   
	
	    
		// For type 130 the real function node is child 0, and the namespace is rebuilt from that
		// node's own child 0. value is generated from two levels above the inner node, which is
		// the parent of the type-130 node.
		if(functionTree.getType() == 130){
			functionTree = (CommonTree)functionTree.getChild(0);
			functionName = functionTree.getText();
			CommonTree nameSpaceTree = (CommonTree)functionTree.getChild(0);
			String appLinkName_NameSpace = null;
			String nameSpace = null;
			if(nameSpaceTree != null && nameSpaceTree.getChildCount() > 0){
				 appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
				 if(nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount()>0){
					 nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
				 }else if(nameSpaceTree.getType() == 28  || nameSpaceTree.getType() == 191 ){
					 // Joins every child's text with dots; children x, y and z give "x.y.z".
					 for (int nameSpaceInd = 0;nameSpaceInd < nameSpaceTree.getChildCount(); nameSpaceInd++) {
						 String namePart = nameSpaceTree.getChild(nameSpaceInd).getText();
						 nameSpace = nameSpaceInd > 0 ? nameSpace + "." + namePart : namePart;
					 }
				 }
				
			}else if(nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && nameSpaceTree.getType() != 31){
				 appLinkName_NameSpace = nameSpaceTree.getText();
			}
			// When only the app link name is known, it alone becomes nameSpace. When both parts
			// are known they are joined, so app and ns give "app.ns".
			nameSpace = nameSpace == null ? appLinkName_NameSpace : appLinkName_NameSpace+"."+nameSpace;
			
			if(nameSpace != null){
				jsonObject.put("nameSpace", nameSpace);
			}
			JSONArray paramDetail =  getParamDetail((CommonTree)functionTree.getFirstChildWithType(33));
			if(isTask){
				jsonObject.put("taskName", "UserDefinedFunction");
			}
			jsonObject.put("functionName", functionName);
			jsonObject.put("params",paramDetail);
			jsonObject.put("value",generator.getExpressionString((CommonTree) functionTree.getParent().getParent()));		
		}else if(isTask && (BuiltInFunctions.isListBuiltInTask(functionName) || 	BuiltInFunctions.isMapBuiltInTask(functionName))){  //convert list and map task
			CommonTree appNameVar = (CommonTree) functionTree.getChild(0);
			// A type-31 wrapper around the receiver is skipped, so its inner node is the one that
			// gets generated and typed.
			if(appNameVar.getType() == 31){
				appNameVar = (CommonTree) appNameVar.getChild(0);
			}
			
			String varName =  generator.getExpressionString(appNameVar);
			String exprType = getExpressionType(appNameVar);
			boolean isList = (exprType != null && FunctionsUtil.isList(exprType)) || ( DataTypes.DelugeType.OBJECT.getTypeAsString().equals(exprType) && !BuiltInFunctions.isMapBuiltInTask(functionName));
			String taskName = functionName.toLowerCase();
			taskName =  isList ? taskName +"_"+ "LIST".toLowerCase() : taskName+"_MAP";
		 	jsonObject.put("type",exprType);
		 	jsonObject.put("fieldName", varName);
		 	
		 	Object[] paramDetail =   BuiltInFunctions.getBuiltInTaskDetail(functionName);
		 	if(paramDetail != null && paramDetail.length > 0){
		 		// Element 0 of the built-in task detail is read as the argument count. Arguments
		 		// are collected only when it is positive.
		 		int totalArg =   (Integer)paramDetail[0];
		 		if(totalArg > 0 ){
		 			CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
		 			// A map put with a single argument is renamed "putall_MAP"; any other argument
		 			// count keeps "put_MAP".
		 			if(taskName.equals("put".toLowerCase()+"_MAP")){
		 				if(args.getChildCount() == 1 ) {
		 				 		taskName = "putAll".toLowerCase()+"_MAP";
		 					}
		 				
		 			}
		 			JSONArray paramDet = getParamDetail(args);
		 			// value is set only when at least one argument was generated, so a call with
		 			// no arguments leaves it absent.
		 			if(paramDet.length() > 0 ) {
			 			jsonObject.put("value",paramDet);
			 		}
		 		}
		 	}
		 
		 	jsonObject.put("taskName",taskName);
		}else if(functionName.toLowerCase().equals("openUrl".toLowerCase())){
			jsonObject.put("taskName","OpenURL");
			JSONArray paramDet = getParamDetail((CommonTree)functionTree.getFirstChildWithType(33));
			jsonObject.put("params",paramDet);
		}else if(ConstantsUtil.isConditionalStatement(functionName)){
			jsonObject.put("value",generator.getExpressionString((CommonTree) functionTree.getParent()));
		}else if(!DelugeFunctionUtil.isBuiltInFunction(functionName) && !functionName.toUpperCase().equals("encodeUrl".toUpperCase())){
			if(DelugeFunctionUtil.isUrlFunction(functionName)){
				jsonObject.put("taskName",functionName.toLowerCase());
				CommonTree argTree =(CommonTree)functionTree.getFirstChildWithType(33);
				if(argTree != null){
					JSONArray paramsList = getParamDetail(argTree);
					jsonObject.put("params",paramsList);
				}
				jsonObject.put("type",getExpressionType(((CommonTree)functionTree.getParent())));
			}else if(DelugeFunctionUtil.isPackagedFunction(completeFunctionName)){
				String taskName = "IntegrationFunction";
				if(!FunctionsUtil.isIntegrationFunction(functionName)){
					taskName = "EncryptFunction";
					if(FunctionsUtil.isIntegrationFunction(completeFunctionName)){
						try{
							generator.getReferencer().getExternal().generateISCTicket(completeFunctionName, getAppBean().getAppID() , getAppBean().getOwnerZUID(), null);
						}catch (Exception ex){
							logger.log(Level.INFO,"Error on generating ISC ticket");
						}
					}
				}
				jsonObject.put("taskName", taskName);
				jsonObject.put("functionName",completeFunctionName);
				CommonTree argTree =(CommonTree)functionTree.getFirstChildWithType(33);
				if(argTree != null){
					JSONArray paramsList = getParamDetail(argTree);
					jsonObject.put("params",paramsList);
				}
				jsonObject.put("type",getExpressionType(((CommonTree)functionTree.getParent())));
			}else if(FunctionsUtil.isOrgFunction(completeFunctionName)){
				// Rebuilds the namespace from child 0 the same way as the type-130 branch, then
				// tags the entry as OrgFunction with the bare function name.
				CommonTree nameSpaceTree = (CommonTree)functionTree.getChild(0);
				String appLinkName_NameSpace = null;
				String nameSpace = null;
				if(nameSpaceTree != null && nameSpaceTree.getChildCount() > 0){
					 appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
					 if(nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount()>0){
						 nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
					 }else if(nameSpaceTree.getType() == 28  || nameSpaceTree.getType() == 191 ){
						 for (int nameSpaceInd = 0;nameSpaceInd < nameSpaceTree.getChildCount(); nameSpaceInd++) {
							 String namePart = nameSpaceTree.getChild(nameSpaceInd).getText();
							 nameSpace = nameSpaceInd > 0 ? nameSpace + "." + namePart : namePart;
						 }
					 }
					
				}else if(nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && nameSpaceTree.getType() != 31){
					 appLinkName_NameSpace = nameSpaceTree.getText();
				}
				nameSpace = nameSpace == null ? appLinkName_NameSpace : appLinkName_NameSpace+"."+nameSpace;
				if(nameSpace != null){
					jsonObject.put("nameSpace", nameSpace);
				}
				JSONArray paramDetail =  getParamDetail((CommonTree)functionTree.getFirstChildWithType(33));
				jsonObject.put("taskName", "OrgFunction");
				jsonObject.put("functionName", functionName);
				jsonObject.put("params",paramDetail);
				jsonObject.put("type", getExpressionType(((CommonTree)functionTree.getParent())));
			}
		}else if(functionName.toLowerCase().equals("executeXPath".toLowerCase())){
			// value is a two-element array: the generated text of child 0, then the first
			// generated argument. JSONArray.get(0) throws JSONException when the argument list is
			// empty.
			jsonObject.put("taskName","ExecuteXPath");
			JSONArray paramDet  = getParamDetail((CommonTree)functionTree.getFirstChildWithType(33));
			Object appliedDet = generator.getExpressionString((CommonTree)functionTree.getChild(0));
			JSONArray appliedDetArray = new JSONArray();
			appliedDetArray.put(0,appliedDet);
			appliedDetArray.put(1,paramDet.get(0));
			jsonObject.put("value", appliedDetArray);
		}else{
			// Fallback: value is the generated text of the whole call, which is the function
			// node's parent.
			String exprVal = generator.getExpressionString((CommonTree)functionTree.getParent()); 
			jsonObject.put("value", exprVal);
		}
		
		
	}

	/**
	 * Child 0 gives formLinkName, and each child of child 1 is a field set. A field set's child 0
	 * names the field, extended to field.sub when that node has a child, and its child 1 is the
	 * value expression. Fields keep source order in fieldsList.
	 */
	public void updateInsertTask(CommonTree insertTaskTree,JSONObject statementDet) throws JSONException{
     	String formLinkName = insertTaskTree.getChild(0).getText(); 
        statementDet.put("formLinkName", formLinkName);
        CommonTree fieldsTree = (CommonTree)insertTaskTree.getChild(1);
        CommonTree eachFieldSet = null;
        String value = null;
        CommonTree expressionTree  = null;
        
        JSONArray fieldsList = new JSONArray();
        for(int i=0; i < fieldsTree.getChildCount() ;i++ ){
         	JSONObject fieldDet = new JSONObject();
            eachFieldSet = (CommonTree)fieldsTree.getChild(i);
          	String fieldLinkName = eachFieldSet.getChild(0).getText();
          	if(eachFieldSet.getChild(0).getChild(0) != null){
          		fieldLinkName = fieldLinkName +"."+eachFieldSet.getChild(0).getChild(0).getText();
          	}
            expressionTree = (CommonTree)eachFieldSet.getChild(1);
            value = generator.getExpressionString(expressionTree);
            fieldDet.put("fieldName",fieldLinkName);
            fieldDet.put("value",value);	
          
            fieldsList.put(fieldDet);
        }
        statementDet.put("fieldsList", fieldsList);
	}

	/**
	 * A null argument list gives an empty array, so callers still store params as []. Each
	 * argument is generated to text in source order.
	 */
	private JSONArray getParamDetail(CommonTree argsTree) {  
		int argCnt = (argsTree != null ) ? argsTree.getChildCount(): 0;
		JSONArray paramDet = new JSONArray();
		for(int i=0; i< argCnt;i++){
			paramDet.put(generator.getExpressionString((CommonTree)argsTree.getChild(i)));
		}
		return paramDet;
	}
}
