/*
 * Turns the values of the form that is currently running into HTML text, or resolves the
 * expression's text as a variable when no runtime form is present. Fields are visited in sequence
 * order, and system fields are skipped. For a subform, getFieldNamesVsValues calls itself once per
 * subform entity with that form's id and gets back only table cells, which are wrapped into a
 * nested table. getStringValue reads a single field and turns it into display text, joining lookup
 * values and multi-line text with <br>.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormDataExpression extends NoChildExpression
{
	private static final Logger LOGGER = Logger.getLogger(FormDataExpression.class.getName());
	
	protected FormDataExpression() 
	{
		
	}
	
	public FormDataExpression(int lineNo) 
	{
		super(lineNo, null);
	}

	/**
	 * With a runtime form the result is the rendered HTML of its fields; otherwise getText is
	 * resolved through ExpressionUtil.getVariableValue.
	 */
	@Override
	public Object evaluate(ExecutionContext executionData)	
	{
		if(executionData.getReference().getRunTimeForm() != null) 
		{
			return getFieldNamesVsValues(null, null, executionData);
		}
		else
		{
			Object value = ExpressionUtil.getVariableValue(getText(), executionData.getReference());
			return value;
		}
	}
	
	
	/**
	 * Works in two modes: with inFormID null it builds the whole form through
	 * getUserSubmittedData, and with inFormID set it returns only <td> cells for the one subform
	 * row given by entity.
	 */
	private String getFieldNamesVsValues(Long inFormID, Entity entity, ExecutionContext executionData) 
	{
		ExecutionReferencer reference = executionData.getReference();
		String namesVsValues = "";
		// Passed to getUserSubmittedData as true only for the first field actually rendered, since
		// skipped fields never clear it.
		boolean isFirst = Boolean.TRUE;
		Long formID = null;
		if(inFormID!=null)
		{
			formID = inFormID;
		}
	    else if(reference.getRunTimeForm()!=null)
		{
			RunTimeForm liveForm = reference.getRunTimeForm();
			formID = liveForm.getFormID();
		}
		try 
		{
			NView nview = reference.getSymbolTable().getNView(formID);
			// The order returned by getFormFieldsSortBySeqNo sets the order of the output rows and
			// of the subform columns.
			Iterator<Long> nviewCompsIds = reference.getExternal().getFormFieldsSortBySeqNo(formID).iterator();
			String subFormValueText = "";
			while (nviewCompsIds.hasNext()) 
			{
				Long formCompID = nviewCompsIds.next();
				NViewComponent nviewComp = nview.getNViewCompDetail(formCompID);
				if (OperatorConstants.isSystemField(nviewComp.getLinkName())) 
				{   
					continue;
				}
				if(inFormID!=null)
				{
					Object val;
					// Inside a subform row a further subform renders as an empty cell, so nested
					// tables go only one level deep.
					if(nviewComp.isSubForm()){
						val ="";
					}
					else{
						// In row mode the value is read from the form of nview's app and form id
						// using the passed entity.
						val = getStringValue(nviewComp, reference.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()), entity, executionData);	
					}
					subFormValueText = subFormValueText + "<td>" + val + "</td>";
				}
				else
				{
					// Notes components are left out only in the top-level mode; row mode does not
					// check for them.
					if(!nviewComp.isNotesComponent())
					{
						Object val;
						if(nviewComp.isSubForm())
						{
							NView refNView = nviewComp.getRefNView();
							Map entities = reference.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID()).getEntitySet().getCurrentEntitySet();
							val = "";
							// A null or empty entity set leaves the subform's value as an empty
							// string.
							if(entities != null &&  entities.size()>0)
							{
								// The header row lists the display names of the subform's
								// non-system fields in sequence order, matching the cell order the
								// recursive call produces.
								String subFormtext = "<table cellpadding=5><tr>"; 
								List<Long> subFormCompIDs = reference.getExternal().getFormFieldsSortBySeqNo(refNView.getFormID());
								Iterator<Long> iterSubFormIDs = subFormCompIDs.iterator();
								while (iterSubFormIDs.hasNext())
								{
									Long subFormCompID = iterSubFormIDs.next();
									NViewComponent subFormComponent = refNView.getNViewCompDetail(subFormCompID);
									if (OperatorConstants.isSystemField(subFormComponent.getLinkName())) 
									{
										continue;
									}
									subFormtext = subFormtext + "<th>"+subFormComponent.getDisplayName()+"</th>";
								}
								subFormtext = subFormtext  + "</tr>";
								// Rows come out in ascending key order; for example keys 12, 5 and
								// 9 render as 5, 9, 12.
								List sortedKeys = new ArrayList(entities.keySet());
								Collections.sort(sortedKeys);
								for (Iterator<Long> iterator = sortedKeys.iterator(); iterator.hasNext();)
								{
									subFormtext = subFormtext + "<tr>";
									Long pk = iterator.next();
									Entity mainEntity = (Entity) entities.get(pk);
									subFormtext = subFormtext + this.getFieldNamesVsValues(refNView.getFormID(), mainEntity, executionData);
									subFormtext = subFormtext + "</tr>";
								}
								subFormtext = subFormtext + "</table>";
								val = subFormtext;
							}
						}
						else
						{
							val = this.getStringValue(nviewComp, null, null,executionData);			
						}
						namesVsValues = namesVsValues + reference.getExternal().getUserSubmittedData(nviewComp.getDisplayName(), val, isFirst, Boolean.FALSE);
						isFirst = Boolean.FALSE;
					}
				}
			}
			if(inFormID!=null)
			{
				// Row mode returns only the cells, without the closing tag added below.
				return subFormValueText;
			}
			namesVsValues = namesVsValues + "</table>";
		} catch (Exception e) 
		{
			// The error is logged and rethrown, with checked exceptions wrapped in
			// RuntimeException so that evaluate need not declare them.
			LOGGER.log(Level.INFO, "Error on fetching form details :: " + e.getMessage(), e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		}
		return namesVsValues;
	}

	/**
	 * Reads the field through ExpressionUtil.getFieldValue from runtimeform and entity, or from
	 * the current form when both are null, and always returns a value cast to the STRING type.
	 */
	public Object getStringValue(NViewComponent nviewComp,RunTimeForm runtimeform, Entity entity, ExecutionContext executionData) throws Exception {
		ExecutionReferencer reference = executionData.getReference();
		Object val = ExpressionUtil.getFieldValue(nviewComp.getComponentID(), reference, runtimeform, entity);
		val = ExpressionUtil.replaceNewLine(val, executionData, this.getLine(), 8);
		if (nviewComp.isLookup()) 
		{
			JSONObject jsonObj = Util.getCombinedValue(nviewComp, val, reference, null);
			// The combinedValue array of a lookup becomes a list whose items are each followed by
			// <br>; for example ["A","B"] becomes "A<br>B<br>".
			List listVals = FunctionsUtil.jsonArrayToList((JSONArray) jsonObj.get("combinedValue"));
			Iterator iter = listVals.iterator();
			String listString = "";
			while (iter.hasNext()) 
			{
				listString = listString+iter.next().toString()+"<br>";
			}
			val = listString;
		}
		else if (nviewComp.isMultiLineComponent() && val != null) 
		{
			val = val.toString().replaceAll("\n", "<br>");
		}	
		val = Util.getDisplayValue(val, reference.getExternal().getBaseIDColumn(), reference);
		return DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, reference);
	}
	
}
