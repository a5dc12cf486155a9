package com.zoho.deluge.execute;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class EvalExpression {
    ExecutionReferencer reference = null;
    EvalFunction evalFunc = null;
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
private Object evaluateFunction(CommonTree functionTree, boolean isTask) {
        functionTree = (CommonTree) functionTree.getChild(0);
        String functionName = functionTree.getText();
        String namespace = null;
        CommonTree appNamespaceTree = (CommonTree) functionTree.getChild(0);
        if (appNamespaceTree != null) {
            namespace = appNamespaceTree.getText();
            if (appNamespaceTree.getChild(0) != null) {
                if (appNamespaceTree.getChild(0).getText().equalsIgnoreCase("THIS")) {
                    CommonTree variableTree = (CommonTree) appNamespaceTree.getChild(1).getChild(0);
                    if (variableTree.getText().startsWith("variables")) {
                        namespace = "THIS.VARIABLES".toLowerCase() + ".";
                        int variableIndex = 1;
                        String[] variableData = variableTree.getText().split("\\.");
                        if (variableData.length == 3) {
                            namespace += variableData[1] + ".";
                            variableIndex++;
                        }
                        namespace += variableData[variableIndex];
                    }
                }
                else if (appNamespaceTree.getChild(0).getText().equalsIgnoreCase("THISAPP")) {
                    CommonTree variableTree = (CommonTree) appNamespaceTree.getChild(1).getChild(0);
                    if (variableTree.getText().startsWith("variables")) {
                        namespace = "THISAPP.VARIABLES".toLowerCase() + "." + variableTree.getText().split("\\.")[1];
                    }
                }
                else {
                    namespace += "." + appNamespaceTree.getChild(0).getText();
                }
            }
        }
        String completeFunctionName = namespace != null ? namespace + "." + functionName : functionName;
        try {
            if(ConstantsUtil.isConditionalStatement(functionName)) {
                return evaluateConditionalStatement(functionTree);
            } else if (FunctionsUtil.isOrgFunction(completeFunctionName)) {
                return getReference().getExternal().evalServiceTask(completeFunctionName.toUpperCase(), functionTree, null, getReference());
            } else if (functionName.toUpperCase().equals(BuiltInUtil.GET_ALL.toUpperCase())) {
                getReference().getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FETCHFUNCTION", null, functionTree.getLine());
                Object getAllEntities = evalFetchForGetAll(functionTree);
                try {
                    int size = 0;
                    if (getAllEntities instanceof List) {
                        size = ((List) getAllEntities).size();
                    } else if (getAllEntities instanceof LocalValueObject) {
                        size = ((ValueInterface) getAllEntities).getLookupFieldValues() != null ? ((ValueInterface) getAllEntities).getLookupFieldValues().size() : 0;
                    }
                    if (size > 100000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 100000 :: size :: {0} ", size);
                    } else if (size > 75000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 75000 :: size :: {0} ", size);
                    } else if (size > 50000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 50000 :: size :: {0} ", size);
                    } else if (size > 25000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 25000 :: size :: {0} ", size);
                    } else if (size > 10000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 10000 :: size :: {0} ", size);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception on printing GetAll Size");
                }
                return getAllEntities;
            } else if (functionName.toUpperCase().equals("openUrl".toUpperCase())) {//open url task
                evalOpenUrlTask(functionTree);
                return null;
            } else if (BuiltInFunctions.isFormRelatedFunction(functionName)) {
                getReference().getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FORMRELATED_FUNCTION", null, functionTree.getLine());
                if (functionName.toUpperCase().equals("getFieldValue".toUpperCase())) {
                    return getFieldValue(functionTree);
                } else if (functionName.toUpperCase().equals("getFieldNames".toUpperCase())) {
                    return getFieldNames(functionTree);
                }
            } else if (FunctionsUtil.isAlertFunction(functionName)) {
             return evalAlertFunction(functionTree);
            } else if (appNamespaceTree != null && appNamespaceTree.getType() == 815 &&
                           getSymbolTable().hasForm(Long.valueOf(Long.parseLong(appNamespaceTree.getText()))) ) {
                       // used for getting values in form name(form id) tasks
                       try {
                           NView formNview = getSymbolTable().getNView(Long.valueOf(Long.parseLong(appNamespaceTree.getText())));
                           if (formNview.hasNViewComp(Long.valueOf(Long.parseLong(functionName)))) {
                               return getRowObject(Long.parseLong(functionName), formNview);
                           }
                       } catch (Exception e) {
                           LOGGER.log(Level.INFO, "Error on row object creation:: ");
                       }
                   }
            correctFunctionSign(functionTree);
            return evalFunc.execute(functionTree, isTask);
        } catch(ExecutionException ex) {
            if(ex.getLine() == -1) {
                ex.setLine(functionTree.getLine());
            }
            throw ex;
        } catch(Exception e) {
           LOGGER.log(Level.SEVERE, "Error on evaluating function", e);
            throw e;
        }
    }

    private void correctFunctionSign(CommonTree functionTree) {
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace =  (CommonTree) appNameVar.getFirstChildWithType(37);
            if(nameSpace != null && nameSpace.getChildCount() == 1) {
                String firstChildVal = nameSpace.getChild(0).getText();
                CommonTree finalTree = null;
                if (getWFResult().hasVariable(appOrNView) && getWFResult().getValueObject(appOrNView).isDotType()) {
                    finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                    finalTree.setParent(functionTree);
                    CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                    fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                    finalTree.addChild(fetValNode);
                    functionTree.setChild(0, finalTree);
                }
            }
        }
    }
    
    public Object getRowObject(Long compID, NView formNview) throws DataAccessException {
        NViewComponent nviewComponent = formNview.getNViewCompDetail(compID);
        formNview = nviewComponent.getRefNView();
        ValueInterface valObj = LocalValueObject.getInstance(formNview);
        EntitySet entityset = reference.getRunTimeApp().getForm(formNview.getFormID()).getEntitySet();
        Entity entity = new Entity(formNview.getTableName(), formNview.getPk());
        getReference().getExternal().addDefaultColumns(formNview, entity);
        Long pk = entityset.getTemporaryPK();
        entity.setPK(pk);
        entityset.addEntity(entity);
        List<Long> pks = new ArrayList<Long>();
        pks.add(pk);
        valObj.setPKs(pks);
        valObj.setCollection(false);
        valObj.setNViewComponent(nviewComponent);
        return valObj;
    }

    private Object getFieldNames(CommonTree functionTree)
    {
        NView nView = null;
        try{
            if(functionTree.getChildCount() > 0 && functionTree.getFirstChildWithType(31) == null) {
                if (reference.getWfResult().hasVariable(functionTree.getChild(0).getText()) && reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText()) != null) {
                    nView = reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText());
                }
            }
            else if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                nView = reference.getSymbolTable().getNView(formID);
            }
            List<NViewComponent> nviewComponents = nView.getNViewComponents();
            TreeMap<Integer,String> sortedMap=new TreeMap<Integer,String>();
            for(NViewComponent nviewComponent : nviewComponents) {
                if(!nviewComponent.isNotesComponent() && !nviewComponent.isHiddenField()) {
                    sortedMap.put(nviewComponent.getSequenceNumber(),nviewComponent.getLinkName());
                }
            }
            return new ArrayList<String>(sortedMap.values());
        }catch(Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] { e.getMessage() });
        }
        return null;
    }
    private Object getFieldValue(CommonTree functionTree) {
        CommonTree argsTree = (CommonTree)functionTree.getFirstChildWithType(33);
        NView nView = null;
        NViewComponent nviewComp = null;
        Object val = null;
        String formCompName = (String)evaluateExpression((CommonTree)argsTree.getChild(0));
        formCompName = formCompName.replaceAll("\"", "");
        try{
        if(functionTree.getChildCount() > 0 && functionTree.getFirstChildWithType(31) == null) {
            if (reference.getWfResult().hasVariable(functionTree.getChild(0).getText()) && reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText()) != null) {
                nView = reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText());
                nviewComp = nView.getNViewCompDetail(formCompName);
                if(nviewComp != null) {
                    if(nviewComp.isNotesComponent()) {
                        throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", functionTree.getLine());
                    }
                    if(nviewComp.isSubForm()) {
                        LOGGER.log(Level.INFO, "GetFieldValues for subform :: ");
                    } 
                }
                else {
                    throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr", new String[]{formCompName, nView.getFormLinkName()}, functionTree.getLine());
                }
            ValueInterface valObj = reference.getWfResult().getValueObject(functionTree.getChild(0).getText());
                List<Long> pks = valObj.getPKs();
                if(!pks.isEmpty()) {
                    Entity currentEntity = getReference().getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()).getEntitySet().getEntity(pks.get(0));
                    val = getFieldValue(nviewComp.getComponentID(), getReference().getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()), currentEntity);
                }
            }
        }
        else {
            if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                nView = reference.getSymbolTable().getNView(formID);
                nviewComp = nView.getNViewCompDetail(formCompName);
                if(nviewComp != null) {
                    if(nviewComp.isNotesComponent()) {
                        throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", functionTree.getLine());
                    }
                    val = getFieldValue(nviewComp.getComponentID());
                    if(val != null && nviewComp.isSubForm()) {
                        List<Long> pks = ((ValueInterface) val).getPKs();
                        val = pks;
                        if (!pks.isEmpty()) {
                            List<Entity> entities = getReference().getRunTimeApp(nviewComp.getRefNView().getAppID()).getForm(nviewComp.getRefNViewID()).getEntitySet().getCurrentEntityList(pks);
                            val = getValue(entities, "RECORD_LINK_ID");
                        }
                    }
                }
                else {
                    throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr", new String[]{formCompName, nView.getFormLinkName()}, functionTree.getLine());
                }
            }
        }
        return val;
        } catch (ExecutionException e) {
            fileError(e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] { e.getMessage() });
        }
        return null;
    }

    private String getFieldNamesVsValues(Long inFormID, Entity entity)
    {
        String namesVsValues = "";
        boolean isFirst = Boolean.TRUE;
        Long formID = null;
        if(inFormID != null) {
            formID = inFormID;
        }
        else {
            if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                formID = liveForm.getFormID();
            }
        }
        try{
            NView nview = reference.getSymbolTable().getNView(formID);
            Iterator<Long> nviewCompsIds = getReference().getExternal().getFormFieldsSortBySeqNo(formID).iterator();
            String subFormValueText = "";
            while(nviewCompsIds.hasNext()) {
                Long formCompID = nviewCompsIds.next();
                NViewComponent nviewComp = nview.getNViewCompDetail(formCompID);
                if(OperatorConstants.isSystemField(nviewComp.getLinkName())) {
                    continue;
                }
                if(inFormID != null) {
                    Object val;
                    if(nviewComp.isSubForm()) {
                        val = "";
                    }
                    else {
                        val = getStringValue(nviewComp, reference.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()), entity);
                    }
                    subFormValueText += "<td>"+val+"</td>";
                    continue;
                }
                if(!nviewComp.isNotesComponent()) {
                    Object val;
                    if(nviewComp.isSubForm()) {
                        NView refNView = nviewComp.getRefNView();
                        Map entities = reference.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID()).getEntitySet().getCurrentEntitySet();
                        val = "";
                        if (entities != null && entities.size() > 0) {
                            String subFormtext = "<table cellpadding=5><tr>";
                            List<Long> subFormCompIDs = getReference().getExternal().getFormFieldsSortBySeqNo(refNView.getFormID());
                            Iterator<Long> iterSubFormIDs = subFormCompIDs.iterator();
                            while (iterSubFormIDs.hasNext()) {
                                Long subFormCompID = iterSubFormIDs.next();
                                NViewComponent subFormComponent = refNView.getNViewCompDetail(subFormCompID);
                                if(OperatorConstants.isSystemField(subFormComponent.getLinkName())) {
                                    continue;
                                }
                                subFormtext = subFormtext + "<th>"+subFormComponent.getDisplayName()+"</th>";
                            }
                            subFormtext += "</tr>";
                            List sortedKeys = new ArrayList(entities.keySet());
                            Collections.sort(sortedKeys);
                            Iterator iterator = sortedKeys.iterator();
                            while (iterator.hasNext()) {
                                subFormtext += "<tr>";
                                Long pk = (Long) iterator.next();
                                Entity mainEntity = (Entity) entities.get(pk);
                                subFormtext += getFieldNamesVsValues(refNView.getFormID(), mainEntity);
                                subFormtext += "</tr>";
                            }
                            subFormtext += "</table>";
                            val = subFormtext;
                        }
                    }
                    else {
                        val = getStringValue(nviewComp, null, null);
                    }
                    namesVsValues += reference.getExternal().getUserSubmittedData(nviewComp.getDisplayName(), val, isFirst, false);
                    isFirst = false;
                }
            }
           if(inFormID != null) {
               return subFormValueText;
           }
            namesVsValues += "</table>";
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: " + e.getMessage(), e);
        }
        return namesVsValues;
    }

    public Object getStringValue(NViewComponent nviewComp, RunTimeForm runtimeform, Entity entity) throws Exception {
        Object val = getFieldValue(nviewComp.getComponentID(), runtimeform, entity);
if(!reference.isDelugeVersion1_1()) {
           val = replaceNewLine(val, null, 8);
        }
        if(nviewComp.isLookup()) {
            JSONObject jsonObj = Util.getCombinedValue(nviewComp, val, getReference(), null, false);
            List listVals = FunctionsUtil.jsonArrayToList((JSONArray)jsonObj.get("combinedValue"));
            Iterator iter = listVals.iterator();
            String listString = "";
            while(iter.hasNext()) {
                listString += iter.next().toString() + "<br>";
            }
            val = listString;
        }
        else if(nviewComp.isMultiLineComponent() && val != null) {
            val = val.toString().replaceAll("\n", "<br>");
        }
        val = Util.getDisplayValue(val, getReference().getExternal().getBaseIDColumn(), getReference());
        return DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, reference);
    }
private void evalOpenUrlTask(CommonTree functionTree) {
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String urlString = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(0), DataTypes.DelugeType.STRING);
        if(!reference.getExternal().isURLContainsXSSVector(urlString)) {
            String windowType = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(1), DataTypes.DelugeType.STRING);
            String param = null;
            if (argTree.getChild(2) != null) {
                param = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(2), DataTypes.DelugeType.STRING);
            }
            LOGGER.log(Level.SEVERE, "Stats for Open Url Deluge Task ::: {0}", new Object[]{windowType});
            HashMap<String, Object> openUrlMap = new HashMap<String, Object>();
            openUrlMap.put("FUNCTION_NAME", "openUrl");
            if (urlString != null) {
                openUrlMap.put("urlString", urlString);
            }
            if (windowType != null) {
                openUrlMap.put("windowType", windowType);
            }
            openUrlMap.put("task", 280);
            if (param != null) {
                openUrlMap.put("windowSpecificArgument", param);
            }
            getResultant().getClientHolder().addTask(null, "openUrl", openUrlMap);
        }

    }


    private Object evalFetchForGetAll(CommonTree functionTree) {

        Object result = null;
        if (functionTree.getChild(0).getType() == 28 || functionTree.getChild(0).getType() == 191) {

            result = evaluateFetchFieldForGetAll((CommonTree) functionTree.getChild(0));
        } else if (functionTree.getChild(0).getType() == 48) {
            result = evalFetchFieldData((CommonTree) functionTree.getChild(0), true);
        }
        if (result == null) {
            result = new ArrayList();
        } else if (result instanceof LocalValueObject) {
            ((ValueInterface) result).setCollection(true);
        }
        return result;

    }
}
