package com.zoho.deluge.execute;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.response.InvokeActionResponseObject;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.response.ZiaResponseObject;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * This class will get the values of a field and evaluate any expression.
 */
public class EvalExpression {

    ExecutionReferencer reference = null;

    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

    public static boolean isDreSpecific;
    /**
     * This is shared across all instances and must be populated before any response object
     * attribute is fetched.
     */
    public static Set<String> responseObjectVariables;

    /**
     * Evaluates a fetch expression such as a field path, a response object attribute or a special variable.
     * @param expression Expression to be evaluated.
     * @param isList Whether the result is expected as a list.
     * @return Evaluated result.
     */
    private Object evalFetchFieldValue(CommonTree expression, boolean isList) {
        // When the 1.1 flag is set, the whole fetch is handed to DSFetchUtil and the rest of this
        // method is skipped. Any exception from that call is logged and turns into a null result.
        if(reference.isDelugeVersion1_1()) {
            Object test;
            try {
                test = DSFetchUtil.getEvalValue(expression, isList, reference);
                return test;
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Exception due to evalfetchfieldValue : ",e);
                return null;
            }
        }
        CommonTree fetchDet = (CommonTree) expression.getChild(0);
        String fetVarName = fetchDet.getText();
        int pathCount = fetchDet.getChildCount();
        NViewComponent nviewComp = null;
        NViewComponent parentNViewComp = null;
        List<Long> mainFormPKs = null;
        boolean isCurrentEntity = false;

        NView refForm = null;

        List<Entity> entities = new ArrayList<>();

        // 815 is the input prefix token type
        if (fetchDet.getType() == 815) {
            try {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                refForm = reference.getSymbolTable().getNView(formID);
                nviewComp = refForm.getNViewCompDetail(Long.valueOf(fetVarName));
                parentNViewComp = nviewComp;
                isCurrentEntity = nviewComp.isGroupField() || nviewComp.isSubForm();
                if (liveForm.getEntitySet().hasEntity()) {
                    Entity currentEntity = liveForm.getCurrentEntity();
                    entities.add(currentEntity);
                }
                if (!nviewComp.isGroupField() && !nviewComp.isCustomField()) {
                    // A multi-select component outside a subform forces a list result. Once isList
                    // is true it never reverts; the same pattern repeats below.
                    isList = isList ? isList : ((nviewComp.isMultiSelectComponent()) && (!nviewComp.isSubForm()) ? true : false);
                    entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isCurrentEntity);
                    refForm = nviewComp.getRefNView();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }

        } else if (this.getWFResult().getVariables().get(fetVarName).getDataType() != null
				&& this.getWFResult().getVariables().get(fetVarName).getDataType()
						.equals(DataTypes.DelugeType.RESPONSEOBJECT)) {
            String fetInvokeVarName = fetchDet.getChild(0).getText().toLowerCase();
			// The attribute name is lowercased, so the match is case-insensitive. Names not found
			// in responseObjectVariables, or not handled by a case below, fall through to the path
			// walk.
			if(responseObjectVariables.contains(fetInvokeVarName)) {
				if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof ZiaResponseObject) {
					ZiaResponseObject result = (ZiaResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					switch(fetInvokeVarName) {
					   case "status":
						   return result.getStatus();
					   case "data":
						   return result.data();
					   case "error":
						   return result.error();
					   case "vendor":
						   return result.vendor();
					   case "usage":
						   return result.usage();
					}
				} else if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof InvokeActionResponseObject) {
					InvokeActionResponseObject result = (InvokeActionResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					switch(fetInvokeVarName) {
					   case "status":
						   return result.getStatus();
					   case "status_code":
						   return result.getStatusCode();
					   case "headers":
						   return result.getHeaders();
					   case "raw_response":
						   return result.getRawResponse();
					}
				} else if(fetInvokeVarName.equals("status") || fetInvokeVarName.equals("headers")) {
					ResponseObject result = (ResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					return fetInvokeVarName.equals("status") ? Integer.valueOf(result.status()) : result.responseHeaders();
				}
			}
    	}else if (expression.getChild(0).getText().equalsIgnoreCase("THIS") && expression.getChild(0).getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
			CommonTree variableTree = (CommonTree) expression.getChild(0);
			String groupName = "$default", variableName;
			int variableIndex = 1;
			// Three children means a group name sits at index 1, which shifts the variable name to
			// index 2. Otherwise the group stays "$default" and the name is at index 1.
			if (variableTree.getChildCount() == 3) {
				groupName = variableTree.getChild(1).getText();
				variableIndex += 1;
			}
			variableName = variableTree.getChild(variableIndex).getText();
			
			if (getReference().getSpecialVariableFactory() != null && getReference().getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
				SpecialVariable variable = getReference().getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
				return variable.getSpecialValue();
			} else {
				String messageKey;
				boolean isDefaultGroup = groupName.equals("$default");
				boolean isGroupExists = (getReference().getSpecialVariableFactory() != null) && getReference().getSpecialVariableFactory().hasGroup(groupName);
				
				// The default group always reports a missing variable, even when no special
				// variable factory exists. Only named groups distinguish a missing group from a
				// missing variable.
				if (isDefaultGroup) {
					messageKey = "specialVariableNotExistsError";
				} else if (!isGroupExists) {
					messageKey = "specialVariableGroupNotExistsError";
				} else {
					messageKey = "specialVariableGroupExistsAndVariableNotExistsError";
				}
				
				ErrorConstants.fileError(139, "specialVariableFetchFailed", messageKey, new String[] { "Global Variable", variableName, groupName }, expression.getLine());
			}
		}else if (expression.getChild(0).getText().equalsIgnoreCase("THISAPP") && expression.getChild(0).getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
            // The variable is addressed by a numeric ID at child 1. Non-numeric text makes
            // Long.parseLong throw NumberFormatException.
            if (getReference().getSpecialVariableFactory() != null && getReference().getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(Long.parseLong(expression.getChild(0).getChild(1).getText())))) {
				SpecialVariable variable = getReference().getSpecialVariableFactory().getSpecialVariable(Long.valueOf(Long.parseLong(expression.getChild(0).getChild(1).getText())));
				return variable.getSpecialValue();
			} else {
                ErrorConstants.fileError(139, "specialVariableFetchFailed", "specialVariableFetchFailedError", new String[] { isDreSpecific ? "support@dre.example" : "support@app.example" }, expression.getLine());
			}
        } else if (this.getWFResult().getValueObject(fetVarName) != null) {
            refForm = this.getWFResult().getReferenceForm(fetVarName);

            ValueInterface valObj = this.getWFResult().getValueObject(fetVarName);

            nviewComp = valObj.getNViewComponent();
            isList = ((valObj.isCollection() && nviewComp != null && nviewComp.isMultiSelectComponent()) ? true : false) || isList;
            isCurrentEntity = valObj.isCurrentEntity();
            parentNViewComp = nviewComp;
            
            List<Entity> entityObj = getEntities(valObj, fetchDet);
            if(entityObj != null) entities.addAll(entityObj);
        }
        if (pathCount > 4) {
            LOGGER.log(Level.SEVERE, "path count check");
        }
        // This walks every path segment except the last one, and each segment must parse as a
        // numeric component ID. For example, a path with 3 children runs two iterations, and child
        // 2 is resolved as the leaf further down.
        for (int pathInd = 0; pathInd < (pathCount - 1); pathInd++) {
            String fieldName = fetchDet.getChild(pathInd).getText();
            LOGGER.log(Level.INFO, "EvalFFVaue::::{0}", new Object[]{fieldName});
            
            nviewComp = (nviewComp != null) ? nviewComp.getNextComponent(Long.valueOf(fieldName)) : refForm.getNViewCompDetail(Long.valueOf(fieldName));

            if(nviewComp.isLookup()) {
                LOGGER.log(Level.INFO, "EvalFFVaue::::isLookup");
                isCurrentEntity = false;
                Long compid = null;
                // The next segment's ID, or null when there is none, is passed to the lookup
                // fetch.
                if (fetchDet.getChild(pathInd + 1) != null) {
                    compid = Long.parseLong(fetchDet.getChild(pathInd + 1).getText());
                }
                entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isList, isCurrentEntity, compid);
            }
			
            if ((nviewComp.isGroupField() || nviewComp.isCustomField()) && parentNViewComp != null) {
				try {
					entities = this.getReference().getExternal().populateRelatedValues(getReference().getRunTimeApp(parentNViewComp.getRefNView().getAppID()), parentNViewComp, nviewComp, entities, isCurrentEntity);
				} catch (DataAccessException dae) {
                    LOGGER.severe(" Unable to get lookup entity for the field : "+ parentNViewComp.getRelTableName() + dae.getMessage());
				}
			}

            isList = isList ? isList : ((nviewComp.isMultiSelectComponent()));

            LOGGER.log(Level.INFO, "EvalFFVaue::::isList {0}", new Object[]{nviewComp.getComponentID()});
            // After the loop, parentNViewComp points at the component one step before the leaf.
            parentNViewComp = nviewComp;
        }

        boolean isCustomField = true;

        // When the path ends on a custom field, the last segment is a custom column name rather
        // than a component ID. It is therefore not resolved here and is read again as
        // customColumnName below.
        if (nviewComp == null || !nviewComp.isCustomField()) {
			Long childVarName = Long.valueOf(fetchDet.getChild(pathCount - 1).getText());
			nviewComp = nviewComp != null ? nviewComp.getNextComponent(childVarName) : refForm.getNViewCompDetail(childVarName);
			isCustomField = false;
        }
        
        try {
            boolean isInputPrefix = fetchDet.getType() == 815;
            // This block is diagnostics only. The try makes sure a failure while logging never
            // affects the fetched value.
            if (pathCount == 1 && (fetVarName.equalsIgnoreCase("ROW") || (isInputPrefix && parentNViewComp != null && parentNViewComp.isSubForm()) || (this.getWFResult().getValueObject(fetVarName) != null && this.getWFResult().getValueObject(fetVarName).isCurrentEntity())) && !RestrictionUtil.isFilePathAllowedAction(reference.getExternal().getSystemProperties().getActionType()) && nviewComp.isFileBasedComponent()) {
                LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] File Based component used before Form Submit");
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] Exception while printing loggers");
        }

        String columnName = null;
        
        //? Set entity as per new reference component 
        if (nviewComp.isLookup() || ((nviewComp.isSelectComponent() || nviewComp.isMultiFileComponent()) && !nviewComp.isInlineComponent())) {
            // Inside this branch the first test always holds. As a result, current-entity context
            // survives only for subform components and is cleared for every other lookup, select
            // or multi-file component.
            isCurrentEntity = nviewComp.isLookup() || nviewComp.isSelectComponent() || nviewComp.isMultiFileComponent() ? (nviewComp.isSubForm() ? isCurrentEntity : false) : isCurrentEntity;
            entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView(), nviewComp, entities, isList, isCurrentEntity);
        }

        // Multi-file components take their column from the nested form rather than from the
        // component itself.
        columnName = columnName != null ? columnName : nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getColumnName() : nviewComp.getColumnName();
        
        //? Set isList if multiselect is true
        isList = isList ? isList : (nviewComp.isMultiSelectComponent());

        if(nviewComp.isFileBasedComponent()) {
            LOGGER.log(Level.SEVERE, "File Based component usage {0}", nviewComp.getComponentType());
        }

        //? Populate related values of existing entity
        if (parentNViewComp != null && parentNViewComp.isLookup() && columnName != null) {
			try {
				entities = this.getReference().getExternal().populateRelatedValues(getReference().getRunTimeApp(parentNViewComp.getRefNView().getAppID()), parentNViewComp, nviewComp, entities, isCurrentEntity);
			} catch (DataAccessException dae) {
				LOGGER.severe(" Unable to get lookup entity for the field : "+ parentNViewComp.getRelTableName() + dae.getMessage());
			}
		}
        
        List<Entity> groupEntities = null;
		boolean isParentGroupField = parentNViewComp != null && parentNViewComp.isGroupField();
		boolean isGroupFieldValObj = this.getWFResult().hasVariable(fetVarName) && this.getWFResult().getValueObject(fetVarName).isGroupFieldValObj();
		List<?> vals;
		if ((isParentGroupField && !isGroupFieldValObj) || nviewComp.isGroupField()) {
			boolean isGroupField = nviewComp.isGroupField();
			parentNViewComp = isGroupField ? nviewComp : parentNViewComp;
			// Main form PKs are captured from the original entities before they are replaced by
			// group entities.
			mainFormPKs = (List<Long>) (List) getValue(entities, nviewComp.getNView().getPk());
			groupEntities = getCompositeFieldEntities(entities, parentNViewComp, isCurrentEntity);
            
			// A group field returns its composite values in order. A child of a group reads its
			// column from the group entities instead.
			vals = isGroupField ? getCompositeFieldsInOrder(groupEntities, nviewComp) : getValue(groupEntities, columnName, true);
			// An empty list replaces null so the EntitySet built later always receives a list.
			if (groupEntities == null) {
				groupEntities = new ArrayList<>();
			}
		} else {
			// A barcode custom field passes the entities themselves instead of their column
			// values.
			vals = (!nviewComp.isBarCode() || !isCustomField) ? getValue(entities, columnName) : entities;
		}

        if (isCustomField) {
            String customColumnName = fetchDet.getChild(pathCount - 1).getText();
            
            if(nviewComp.isFileBasedComponent() && customColumnName.equalsIgnoreCase("content")) {
                LOGGER.log(Level.SEVERE, "File Based component Content usage {0}", nviewComp.getComponentType());
                // Fetching the content of an audio or video field is rejected with an exception
                // when file size limitation is on.
                if(nviewComp.isAudioOrVideoComponent() && reference.getExternal().isFileSizeLimitation()) {
                    String fileType = nviewComp.isVideoComponent() ? "Video" : "Audio";
                    ExecutionException eex = ExecutionException.getInstance(105, "invalidStatementCause", "contentCannotBeFetched", new String[]{nviewComp.getLinkName(), fileType}, expression.getLine());
                    throw eex;
                }
            }

            vals = getReference().getExternal().getCustomFetchValues(nviewComp, customColumnName, (List<Object>) vals, isList);

            LOGGER.log(Level.SEVERE, "[EvalExpression] [evalFetchFieldValue] [CustomField] ::: {0} ::: {1}", new Object[]{nviewComp.getComponentType(), customColumnName});        
            isList = isList ? isList : nviewComp.isMultiSelectUsersField();
            // A non-list result unwraps the first element. An empty or null list is returned as it
            // is.
            Object val = vals != null && vals.size() > 0 && !isList ? vals.get(0) : vals;
            return val;
        }

        List<Object> temp = new ArrayList<>();
            
         // Last fetch
         if(vals != null) {
            for(Object value: vals) {
                // Null and empty-string values bypass handling but are still added, so the list
                // keeps its size and order.
                if(value != null && !value.equals("")) {
                    value = this.reference.getExternal().getHandledValue(nviewComp, value);
                }
                temp.add(value);
            }
            vals = temp;
        }

        vals = nviewComp.isMultiSelectUsersField() ? getMultiSelectUserValues((List<Object>) vals, isList) : vals;

        isList = isList ? isList : (nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent() ? true : false);
        Object val = (vals != null) && !vals.isEmpty() && !isList ? vals.get(0) : vals;
        
        // Lookup, subform and group results return a value object that carries the PKs and lookup
        // values, not a raw value.
        if (nviewComp.isLookup() || nviewComp.isSubForm() || nviewComp.isGroupField()) {
            boolean isGroupField = nviewComp.isGroupField();
			ValueInterface valObj = LocalValueObject.getInstance(isGroupField ? nviewComp.getNView() : nviewComp.getRefNView());
            valObj.setNViewComponent(nviewComp);
            valObj.setValue(val);
            valObj.setLookupFieldValues((List) vals);
            if (this.getWFResult().hasVariable(fetVarName)) {
                valObj.setOldValue(this.getWFResult().getValueObject(fetVarName).isOldValue());
            }
            // Stats
            try {
                // These thresholds are cumulative, so a size of 30000 logs all three lines. The
                // last two log size/5000, which gives 6 for 30000.
                if (vals != null && !vals.isEmpty()) {
                    int size = vals.size();
                    if (size > 5000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
                    }
                    if (size > 10000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 10000 :: size :: {0} ", size/5000);
                    }
                    if (size > 25000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 25000 :: size :: {0} ", size/5000);
                    }
                }
            }catch (Exception y) {
                LOGGER.log(Level.SEVERE, "Error Occured while taking Stats");
            }
            valObj.setMainFormPKs(mainFormPKs);

            if(isGroupField) {
                entities = groupEntities;
            }

            EntitySet es = EntitySet.getInstance();
            es.addEntities(entities);
            valObj.setPKs(es.getPKs());
            valObj.setIsCurrentEntity(isCurrentEntity);
            // The value-to-PK mapping is built only for non-group components that have entities.
            // It uses the column of the component referenced in the referenced form.
            if(!isGroupField && es.hasEntity()) {
                addValuesVsPks(es, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj);
            }
            return valObj;
        } else if (nviewComp.isSelectComponent() && val == null) {
            // An unset multi-select yields an empty list instead of null. A single select stays
            // null.
            val = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : val;
        }


        return val;

    }

}
