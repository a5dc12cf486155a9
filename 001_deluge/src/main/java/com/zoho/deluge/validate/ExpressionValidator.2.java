package com.zoho.deluge.validate;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.InvokeIntegTaskDetail;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Validates map declarations and task statements of a parsed tree. Type mismatches are reported
 * through fileError, and trees are rewritten or annotated in place.
 */
public class ExpressionValidator {
  
  private final DelugeReferencer reference;

  /**
   * Validates a map declaration and registers the variable as MAP in the workflow symbol table.
   * For the type-137 form with a parameter, it also rewrites the tree.
   */
  private void validateMapDeclareCreatorSpecific(String variableName, CommonTree mapTree, Stack<VariableDataType> dataTypeStack) throws Exception {
    throwFormulaError(mapTree);
    // MAP() in this form is reported when the app bean marks a migration.
    if(mapTree.getType()==137 && getAppBean() != null && getAppBean().isMigration())
    {
      fileError("MAP() in MIGRATION : LINR NO : "+mapTree.getLine(),mapTree.getLine());
    }
    if(mapTree.getType()==137 && mapTree.getChild(0).getChildCount() > 0){
      // The name passed in is replaced by the text of the parent's first child.
      variableName=mapTree.getParent().getChild(0).getText();
      CommonTree mapParamTree = (CommonTree)mapTree.getChild(0).getChild(0);
      //if it is map(param) type instead of map(foo)
      mapParamTree = mapParamTree.getType() == 33 ? (CommonTree)mapParamTree.getChild(0):mapParamTree;
      // Only the validation side effect is wanted here; the returned type is not checked.
      validateExpression(mapParamTree).getDataType();
      // The tree is changed in place: the single parameter is wrapped in a new ARGUMENTS node
      // (type 33), which becomes the first child of the declaration. It is validated before the
      // move.
      CommonTree argumentsTree = new CommonTree(new CommonToken(33,"ARGUMENTS"));
      argumentsTree.addChild(mapParamTree);
      CommonTree mapDeclTree=(CommonTree) mapTree.getChild(0);
      mapDeclTree.setChild(0,argumentsTree);
    }
    else if(mapTree.getType() == 12){
      for(int i=0;i<mapTree.getChildCount();i++){
        CommonTree keyValTree=(CommonTree)mapTree.getChild(i);
        // Each child is a pair: child 0 is the key and child 1 is the value.
        validateExpression((CommonTree)keyValTree.getChild(0)).getDataType();
        validateExpression((CommonTree)keyValTree.getChild(1));
      }
      // For a key-value literal, the target's name comes from the parent's first child. The passed
      // name is kept when the literal sits under a type-137 node, or when that first child is
      // itself a type-12 node.
      variableName=(!mapTree.hasAncestor(137) && mapTree.getParent().getChild(0).getType()!=12) ?mapTree.getParent().getChild(0).getText():variableName;
    }
    addToWorkflowSymbol(mapTree,variableName,"MAP",dataTypeStack);
  }

  /**
   * Same map checks as the creator variant, without the migration check or the unwrapping of an
   * existing type-33 parameter.
   */
  private void validateMapDeclareDRESpecific(String variableName, CommonTree mapTree, Stack<VariableDataType> dataTypeStack) throws Exception {
    throwFormulaError(mapTree);
    if(mapTree.getType()==137 && mapTree.getChild(0).getChildCount() > 0){
      CommonTree mapParamTree = (CommonTree)mapTree.getChild(0).getChild(0);
      validateExpression(mapParamTree).getDataType();
      CommonTree argumentsTree = new CommonTree(new CommonToken(33,"ARGUMENTS"));
      argumentsTree.addChild(mapParamTree);
      CommonTree mapDeclTree=(CommonTree) mapTree.getChild(0);
      mapDeclTree.setChild(0,argumentsTree);
    }
    else if(mapTree.getType() == 12){
      for(int i=0;i<mapTree.getChildCount();i++){
        CommonTree keyValTree=(CommonTree)mapTree.getChild(i);
        validateExpression((CommonTree)keyValTree.getChild(0)).getDataType();
        validateExpression((CommonTree)keyValTree.getChild(1));
      }
    }
    // Without a given name, the map tree's own text is used as the symbol name.
    if(variableName == null){
      variableName = mapTree.getText();
    }
    addToWorkflowSymbol(mapTree,variableName,"MAP",dataTypeStack);
  }

  /**
   * Checks each invokeurl clause's type and records url, method, service and connection details in
   * the workflow symbol table. Then it marks the task's result type as OBJECT.
   */
  public void validateInvokeUrlTask(CommonTree invokeUrlTaskTree) throws Exception {
    CommonTree invokeUrlTree = (CommonTree)invokeUrlTaskTree.getFirstChildWithType(231);
    CommonTree requestTree = (CommonTree)invokeUrlTree.getFirstChildWithType(242);
    CommonTree bodyTree = (CommonTree)invokeUrlTree.getFirstChildWithType(246);
    CommonTree headerTree = (CommonTree)invokeUrlTree.getFirstChildWithType(243);
    CommonTree isDetailedTree = (CommonTree)invokeUrlTree.getFirstChildWithType(249);
    CommonTree fileTree=(CommonTree)invokeUrlTree.getFirstChildWithType(250);
    CommonTree connectionTree = (CommonTree)invokeUrlTree.getFirstChildWithType(60);
    CommonTree userAccessTree = (CommonTree)invokeUrlTree.getFirstChildWithType(252);
    CommonTree sdpodTree = (CommonTree)invokeUrlTaskTree.getFirstChildWithType(230);
    CommonTree contentTypeTree = (CommonTree)invokeUrlTree.getFirstChildWithType(253);
    CommonTree respDecodingTree = (CommonTree)invokeUrlTree.getFirstChildWithType(255);
    CommonTree respFormatTree = (CommonTree)invokeUrlTree.getFirstChildWithType(254);
    CommonTree urlContentTree = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
    // The service name and URL each sit one level under their wrapper node; each is null when its
    // wrapper is absent.
    CommonTree serviceNameTree = urlContentTree.getFirstChildWithType(275) != null ? (CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0) : null;
    CommonTree urlTree = urlContentTree.getFirstChildWithType(239) != null ? (CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0) : null;

    // Falls back to 100 when no external system properties exist. In that case a present sdpod
    // clause is always reported below.
    Integer zohoServiceNumber = getExternal() != null && getExternal().getSystemProperties() != null ? (Integer) getExternal().getSystemProperties().getDelugeExecutionDetails().get("CURRENT_PRODUCTNUMBER") : 100;
    
    if(sdpodTree != null && zohoServiceNumber != 104) {
      ErrorConstants.fileError(102, "taskIsNotSupported", "taskIsNotSupported", new String[]{"zoho.sdp.invokeurl", "SDPOnDemand"}, invokeUrlTaskTree.getLine()); 
    }

    Map<String, String> invokeUrlTaskDetail = new HashMap<>();
    String urlString = null;

    if (serviceNameTree != null) {
      String serviceName = serviceNameTree.getText().toLowerCase();
      // The service name must be token type 808 and start with a quote; any computed value is
      // rejected as a TEXT constant mismatch.
      if (serviceNameTree.getType() != 808 || !serviceName.startsWith("\"")) {
        throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES, new String[] { "TEXT", InvokeIntegTaskDetail.LEXER_TO_STRING.get(275), "invokeurl" }, serviceNameTree.getLine());
      }
      // The lookup uses the lowercased, unquoted name, e.g. "\"MySvc\"" becomes mysvc.
      serviceName = serviceName.replace("\"", "");
      if (InvokeIntegrationMetaDetails.getIntegration(serviceName) == null) {
        throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.SERVICE_DOESNOT_EXIST, serviceNameTree.getLine());
      }
      CommonTree pathTree = urlContentTree.getFirstChildWithType(276) != null ? (CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0) : null;
      if (pathTree != null) {
        List<String> pathDatatypes = validateExpression(pathTree).getDataTypeList();
        // The path passes if any of its possible types is STRING or OBJECT, so a union type
        // containing STRING is accepted.
        if (!pathDatatypes.contains("STRING") && !pathDatatypes.contains("OBJECT")) {
          throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES, new String[] { "invokeurl", InvokeIntegTaskDetail.LEXER_TO_STRING.get(pathDatatypes), pathDatatypes.toString(), "String" }, pathTree.getLine());

        }
      }
      invokeUrlTaskDetail.put("service", serviceName);
    }

    String method;

    CommonTree httpType=(CommonTree) invokeUrlTree.getFirstChildWithType(247);
    if(httpType == null) {
      // With no method clause, the method defaults to get.
      method = "Get".toLowerCase();
    }
    else{
      method = httpType.getChild(0).getText().toLowerCase();
    }
    invokeUrlTaskDetail.put("method", method);
    httpType = httpType != null ? (CommonTree) httpType.getChild(0):null;


    // A body cannot be combined with content-type or parameters.
    if(bodyTree != null && (contentTypeTree != null || requestTree != null ))
    {
      fileError("InvokeUrlBodyMandated",bodyTree.getLine());
    }

    if(bodyTree != null)
    {
      bodyTree = (CommonTree)bodyTree.getChild(0);
      String bodyDataType = validateExpression(bodyTree).getDataType();
      if(!bodyDataType.equals("MAP") && !bodyDataType.equals("COLLECTION") && !bodyDataType.equals("OBJECT") && !bodyDataType.equals("STRING") )
        fileError("misMatchParamTypeInTask",new String[]{"Body","invokeUrl",bodyDataType,"MAP"},bodyTree.getLine());
    }

    // With a content-type, parameters are required and files are not allowed. The allowed
    // parameter types depend on the content type.
    if(contentTypeTree != null)
    {
      if(requestTree == null)
        fileError("paramsMandatedInvokeUrl",contentTypeTree.getLine());
      else {
        contentTypeTree = (CommonTree)contentTypeTree.getChild(0);
        TSArrayList possibleTypes = new TSArrayList();
        String expectedType = null;
        if(contentTypeTree.getType() == 808)
        {
          String contentType = contentTypeTree.getText();
          // Drops the first and last characters, i.e. the quotes, e.g.
          // "\"application/octet-stream\"" becomes application/octet-stream. Matching below
          // ignores case.
          contentType = contentType.substring(1,contentType.length() - 1);
          if(contentType.equalsIgnoreCase("multipart/form-data"))
          {
            possibleTypes.add("COLLECTION");
            possibleTypes.add("MAP");
            possibleTypes.add("OBJECT");
            expectedType =  "MAP / COLLECTION";
          }
          else if(contentType.equalsIgnoreCase("application/x-www-form-urlencoded"))
          {
            possibleTypes.add("COLLECTION");
            possibleTypes.add("MAP");
            possibleTypes.add("STRING");
            possibleTypes.add("OBJECT");
            expectedType = "MAP / STRING / COLLECTION";
          }
          else if(contentType.equalsIgnoreCase("application/octet-stream"))
          {
            possibleTypes.add("FILE");
            possibleTypes.add("OBJECT");
            expectedType = "FILE";
          }
          else{
            possibleTypes.add("STRING");
            possibleTypes.add("OBJECT");
            expectedType = "STRING";
          }
        }
        else
        {
          String contentTypeDataType = validateExpression(contentTypeTree).getDataType();
          if(!contentTypeDataType.equals("STRING") && !contentTypeDataType.equals("OBJECT") )
            fileError("misMatchParamTypeInTask",new String[]{"content-type","invokeUrl",contentTypeDataType,"STRING"},contentTypeTree.getLine());
          possibleTypes.add("COLLECTION");
          possibleTypes.add("MAP");
          possibleTypes.add("STRING");
          possibleTypes.add("FILE");
          possibleTypes.add("OBJECT");
          expectedType = "MAP / STRING / COLLECTION / FILE";
        }



        // Parameters are checked only after the allowed set has been chosen.
        requestTree=(CommonTree)requestTree.getChild(0);
        String requestDataType = validateExpression(requestTree).getDataType();
        if(!possibleTypes.contains(requestDataType))
          fileError("misMatchParamTypeInTask",new String[]{"Parameters","invokeUrl",requestDataType,expectedType},requestTree.getLine());

      }
      if(fileTree!=null)
        fileError("filesRestrictInvokeUrl",fileTree.getLine());
    }
    else
    {
      if(requestTree != null)
      {
        requestTree = (CommonTree)requestTree.getChild(0);
        String requestDataType = validateExpression(requestTree).getDataType();
        if(!requestDataType.equals("MAP") && !requestDataType.equals("COLLECTION") && !requestDataType.equals("OBJECT") && !requestDataType.equals("STRING"))
          fileError("misMatchParamTypeInTask",new String[]{"Parameters","invokeUrl",requestDataType,"MAP"},requestTree.getLine());
      }
      if(fileTree!=null)
      {
        fileTree = (CommonTree)fileTree.getChild(0);
        String fileDataType = validateExpression(fileTree).getDataType();
        if(!fileDataType.equals("LIST") && !fileDataType.equals("MAP") && !fileDataType.equals("FILE") && !fileDataType.equals("STRING") && !fileDataType.equals("OBJECT") && !fileDataType.equals("STRINGLIST")  )
          fileError("misMatchParamTypeInTask",new String[]{"files","invokeUrl",fileDataType,"LIST"},fileTree.getLine());
      }
    }

    if(headerTree != null)
    {
      headerTree = (CommonTree)headerTree.getChild(0);
      String headerDataType = validateExpression(headerTree).getDataType();
      if(!headerDataType.equals("MAP") && !headerDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"Headers","invokeUrl",headerDataType,"MAP"},headerTree.getLine());
    }

    if(isDetailedTree != null){
      isDetailedTree = (CommonTree)isDetailedTree.getChild(0);
    }

    if(connectionTree != null)
    {
      connectionTree = (CommonTree)connectionTree.getChild(0);
    }
    if(userAccessTree != null){
      userAccessTree = (CommonTree)userAccessTree.getChild(0);
    }
    if(respDecodingTree != null){
      respDecodingTree = (CommonTree)respDecodingTree.getChild(0);
    }

    // Only a quoted literal sets urlString. For an expression URL the "url" entry is stored as
    // null.
    if(urlTree!=null){
      if (urlTree.getText().startsWith("\"")) {
        urlString = urlTree.getText();
        urlString = urlString.substring(1, urlString.length() - 1);
      }
      invokeUrlTaskDetail.put("url", urlString);
      String urlDataType = validateExpression(urlTree).getDataType();
      if(!urlDataType.equals("STRING") && !urlDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"Url","invokeUrl",FunctionsUtil.getDataTypeText(urlDataType),FunctionsUtil.getDataTypeText("STRING")},urlTree.getLine());
    }


    if(isDetailedTree != null){
      String isDetailedDataType = validateExpression(isDetailedTree).getDataType();
      if(!isDetailedDataType.equals("BOOLEAN") && !isDetailedDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"detailed","invokeUrl",isDetailedDataType,"BOOLEAN"},isDetailedTree.getLine());
      // A BOOLEAN value is accepted only as token type 698; any other boolean-typed expression is
      // reported as urlRespParamNotExpr.
      if(isDetailedDataType.equals("BOOLEAN") && isDetailedTree.getType() != 698)
      {
        fileError("urlRespParamNotExpr",isDetailedTree.getLine());
      }
    }

    if(respDecodingTree != null){
      String respDecodingType = validateExpression(respDecodingTree).getDataType();
      if(!respDecodingType.equals("STRING") && !respDecodingType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"response-decoding","invokeUrl",respDecodingType,"STRING"},respDecodingTree.getLine());
    }

    String connectionLinkName;
    JSONObject json = new JSONObject();
    if(connectionTree != null){
      connectionLinkName = connectionTree.getText();
      String connectionsDataType =  validateExpression(connectionTree).getDataType();
      // A connections mismatch is reported only when all three hold: the value is neither a STRING
      // of token type 808 nor the name Platform_RunTime_Connection; its type is not CONNECTION;
      // and a restriction interface exists and disallows connection constants. With no restriction
      // interface this error is never filed.
      if(!(connectionsDataType.equals("STRING") && (connectionTree.getType() == 808 || connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")))  && !connectionsDataType.equals("CONNECTION") && (getValidationRestrictionInterface() != null && !getValidationRestrictionInterface().isConnectionConstantAllowed(getAppBean())))
        fileError("misMatchParamTypeInTask",new String[]{"connections","invokeUrl",connectionsDataType,"CONNECTION LINKNAME"},connectionTree.getLine());
      
      // Connection metadata is resolved only for a quoted constant name, and only then is the
      // connection id recorded for impact details.
      if(connectionTree.getType() == 808 && connectionsDataType.equals("STRING")){
        ConnectionInterface connectionInterface = reference.getConnection();
        connectionLinkName = connectionLinkName.replace("\"", "");
        invokeUrlTaskDetail.put("connection", connectionLinkName);
        try {
          connectionInterface.validateConnectionLinkName(connectionLinkName,getExternal(),getAppBean(),validateExpression(connectionTree), ConnectorStatementType.INVOKE_URL_TASK);
          Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
          json.put("connectionId", connectedServiceId);
          json.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
          json.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));
        } catch (PopulateException populateEx) {
          populateEx.setLineNumber(connectionTree.getLine());
          throw populateEx;
        } catch (Exception ex) {
          ErrorConstants.fileError(102,"internalExcep", "internalExcep", new String[]{"Connection " + connectionInterface.getConnectionLinkName(connectionLinkName) + " does not exist"}, connectionTree.getLine());
        }
        if (urlString != null){
          // When the connection yields a multi-DC URL, it replaces the stored literal URL. The
          // domain check still runs against the literal URL.
          invokeUrlTaskDetail.put("url", connectionInterface.getMultiDCUrl(urlString,connectionLinkName) == null ? urlString :  connectionInterface.getMultiDCUrl(urlString,connectionLinkName));
          if(!connectionInterface.isValidDomainUrl(urlString,connectionLinkName)){
            ErrorConstants.fileError(102,"internalExcep", "internalExcep",new String[]{"Invalid Domain"},invokeUrlTree.getLine()); 
          }
        }
      }
    }
    if(userAccessTree != null){
      String userAccessDataType = validateExpression(userAccessTree).getDataType();
      if(!userAccessDataType.equals("BOOLEAN"))
        fileError("misMatchParamTypeInTask",new String[]{"useraccess","invokeUrl",userAccessDataType,"BOOLEAN"},userAccessTree.getLine());
      // Stores the raw token text of the useraccess value.
      json.put("useraccess", userAccessTree.getText());
    }
    // Impact details are recorded only when a connection constant or useraccess added entries.
    if(json.length() != 0) {
      getWFSymTable().addWebhookExecutionImpactDetails(json.toString());
    }
    // Task details are always recorded; they hold at least the method.
    getWFSymTable().addInvokeUrlTaskDetails(invokeUrlTaskDetail);
    // attach the task's return type to the tree
    String returnType="OBJECT";
    // The result type is attached as a RETURNTYPE node holding OBJECT, appended as the task tree's
    // last child.
    CommonTree returnTree = new CommonTree(new CommonToken(38,"RETURNTYPE"));
    returnTree.addChild(new CommonTree(new CommonToken(810,returnType)));
    invokeUrlTaskTree.addChild(returnTree);
  }

  /**
   * Checks the task's clause types, flags the symbol table, and marks the result type as
   * ZIARESPONSEOBJECT.
   */
  public void validateZiaTask(CommonTree ziaTaskTree) throws Exception {
    if (!getExternal().isZiaModelAllowed()) {
      fileError("betaReleaseErrorMessage", new String[]{"Zia Task"}, ziaTaskTree.getLine());
    }
    CommonTree ziaContent = (CommonTree) ziaTaskTree.getFirstChildWithType(236);
    // The message clause is required here; its child is read without a null check.
    CommonTree messageTree = (CommonTree) ziaContent.getFirstChildWithType(635);
    CommonTree filesTree =  (CommonTree) ziaContent.getFirstChildWithType(250);
    CommonTree contextTree = (CommonTree) ziaContent.getFirstChildWithType(313);
    CommonTree parametersTree = (CommonTree) ziaContent.getFirstChildWithType(315);
    CommonTree vendorTree = (CommonTree) ziaContent.getFirstChildWithType(314);
    CommonTree modelTree = (CommonTree) ziaContent.getFirstChildWithType(316);

    String messageTreeDataType =  validateExpression((CommonTree) messageTree.getChild(0)).getDataType();
    if(!messageTreeDataType.equals("STRING") && !messageTreeDataType.equals("OBJECT"))
      fileError("ziaParamTypeMisMatch",new String[]{"message",messageTreeDataType,"STRING"},messageTree.getLine());

    if (filesTree != null) {
      String filesTreeDataType =  validateExpression((CommonTree) filesTree.getChild(0)).getDataType();
      if(!filesTreeDataType.equals("FILE") && !filesTreeDataType.equals("OBJECT") && !filesTreeDataType.equals("STRING"))
        fileError("ziaParamTypeMisMatch",new String[]{"files",filesTreeDataType,"FILE"},messageTree.getLine());
    }

    if(contextTree != null){
      String contextTreeDataType =  validateExpression((CommonTree) contextTree.getChild(0)).getDataType();
      if(!contextTreeDataType.equals("STRING") && !contextTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"context",contextTreeDataType,"STRING"},messageTree.getLine());
    }
    if(parametersTree != null){
      String temperatureTreeDataType =  validateExpression((CommonTree) parametersTree.getChild(0)).getDataType();
      if(!temperatureTreeDataType.equals("MAP") && !temperatureTreeDataType.equals("OBJECT") &&  !temperatureTreeDataType.equals("COLLECTION"))
        fileError("ziaParamTypeMisMatch",new String[]{"parameters",temperatureTreeDataType,"MAP"},messageTree.getLine());
    }
    if(vendorTree != null){
      String vendorTreeDataType =  validateExpression((CommonTree) vendorTree.getChild(0)).getDataType();
      if(!vendorTreeDataType.equals("STRING") && !vendorTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"vendor",vendorTreeDataType,"STRING"},messageTree.getLine());
    }

    if(modelTree != null){
      String topKTreeDataType =  validateExpression((CommonTree) modelTree.getChild(0)).getDataType();
      if(!topKTreeDataType.equals("STRING") && !topKTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"model",topKTreeDataType,"STRING"},messageTree.getLine());
    }

    // The flag is set only after all clause checks have run.
    getWFSymTable().setZiaTask(true);
    String returnType="ZIARESPONSEOBJECT";
    CommonTree returnTree = new CommonTree(new CommonToken(38,"RETURNTYPE"));
    returnTree.addChild(new CommonTree(new CommonToken(810,returnType)));
    ziaTaskTree.addChild(returnTree);
  }

}
