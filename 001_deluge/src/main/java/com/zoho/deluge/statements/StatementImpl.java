/*
 * Base behaviour shared by script statements: it evaluates a statement's right-hand side and
 * stores the result in the place its left-hand side names. A statement is built in one of two
 * forms, and each form has its own parallel set of methods. The parse-tree form uses
 * statementTree, execute, updateValue and getLine. The expression form uses leftExpression,
 * executeUsingExpr, the UsingExpr methods and lineNo. A stored value can go to a special variable,
 * to a column of the running form's current entity, or to a workflow-result variable, after
 * conversion that depends on the target field's kind. Most failures are filed on the referencer's
 * resultant as ExecutionExceptions instead of being thrown to the caller.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.ColumnReferencer;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.v1.collectionobject.Collection;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Implementation Class for the DelugeStatement
 */
public class StatementImpl implements DelugeStatement, Serializable{

	/**
	 * Column referencers collected through setColrefs. Each non-null one is attached to an
	 * ExternalValueObject before that object is stored as a variable.
	 */
	private List<ColumnReferencer> colrefs = new ArrayList<ColumnReferencer>();
	/**
	 * Only stored and returned here; nothing in this class reads it otherwise.
	 */
	private Transaction transac=null;
	/**
	 * Name of the assignment target. For a field target (node type 815 or a ReferenceIDExpression)
	 * it holds a numeric component id read with Long.valueOf, so non-numeric text there ends in
	 * the generic invalid-value error.
	 */
	protected String variableName;
	/**
	 * Parse tree of the statement: child 0 is the target and child 1 the expression. It is null
	 * for statements built from expressions, and getLine and updateValue need it.
	 */
	protected CommonTree statementTree;
	/**
	 * Target of the expression form. Only the UsingExpr methods read it.
	 */
	protected DelugeExpression leftExpression;
	/**
	 * Line reported by getLineUsingExpr and used for the statement limit check in
	 * executeUsingExpr.
	 */
	protected int lineNo;
	/**
	 * Names handed to the evaluator's deleteVariables. The setter replaces this list reference as
	 * a whole.
	 */
	private List<String> variablesToBeRemoved = new ArrayList<String>();

	/**
	 * Optional query builder; hasQueryFormer reports whether one has been set.
	 */
	protected QueryFormer qryFormer = null;

	public static final int ONE_KB = 1024;
	private static final Logger LOGGER = Logger.getLogger(StatementImpl.class.getName());

	/**
	 * Tree form with no target variable name.
	 */
	protected StatementImpl(CommonTree statementTree)
	{
		this(statementTree, null);
	}
	/**
	 * Leaves every field at its declared default; no tree, expression or name is set.
	 */
	protected StatementImpl()
	{
		
	}

	protected StatementImpl(CommonTree statementTree,String variableName)
	{
		this.statementTree = statementTree;
		this.variableName = variableName;
	}

	public StatementImpl(DelugeExpression leftExpression,int lineNo,String variableName)
	{
		this.leftExpression = leftExpression;
		this.variableName = variableName;
		this.lineNo = lineNo;
	}

	public StatementImpl(DelugeExpression leftExpression,int lineNo)
	{
		this(leftExpression,lineNo,null);
	}

	@Override
	public String getVariableName()
	{
		return variableName;
	}

	@Override
	public void setTransaction(Transaction transac){
		this.transac=transac;
	}

	@Override
	public Transaction getTransaction()
	{
		return transac;
	}

	/**
	 * Returns the right-hand side (child 1) of the tree, or null when the statement has no tree.
	 */
	public CommonTree getExpressionTree()
	{
		if( statementTree == null) {
			return null;
		} else {
			return (CommonTree)statementTree.getChild(1);
		}
	}

	/**
	 * Evaluates this statement's own right-hand side through the referencer's shared evaluator.
	 */
	protected Object evalExpression(ExecutionReferencer referencer)
	{
		return evalExpression(getExpressionTree(), referencer);
	}
	
	protected Object evalExpression(DelugeExpression expression, ExecutionContext context)
	{
		return expression.evaluate(context);
	}

	/**
	 * Delegates to the referencer's evaluator, so the result depends on the variables that
	 * evaluator currently holds.
	 */
	protected Object evalExpression(CommonTree expressionTree,ExecutionReferencer referencer)
	{
		EvalExpression evalExpr = referencer.getExprEvaluator();
		return evalExpr.evaluateExpression(expressionTree);
	}

	/**
	 * Evaluates and casts to delugeType in a single evaluator call.
	 */
	protected Object evalExpression(CommonTree expressionTree,DataTypes.DelugeType delugeType,ExecutionReferencer referencer)
	{
		return referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(expressionTree,delugeType);
	}

	public Object evalExpression(DelugeExpression expression,DataTypes.DelugeType delugeType,ExecutionContext context)
	{
		return evalExpressionAndReutrnCastValUsingExpr(expression,delugeType,context);
	}

	/**
	 * Evaluates first, then casts the raw result with ExpressionUtil using the context's
	 * referencer.
	 */
	public Object evalExpressionAndReutrnCastValUsingExpr(DelugeExpression expression, DataTypes.DelugeType delugeType,ExecutionContext context)
	{
		Object val = expression.evaluate(context);
		return ExpressionUtil.typeCast(val,delugeType,context.getReference());
	}

	/**
	 * Values that are not ExternalValueObjects are routed to a THIS/THISAPP variable, a page-level
	 * special variable, or the form/workflow store. An ExecutionException gets this tree's line
	 * and is filed, not thrown. Any other exception becomes code 106 "invalidValueDetail", which
	 * names the value and the target.
	 */
	protected void updateValue(Object value, ExecutionReferencer referencer){
		if (!(value instanceof ExternalValueObject)) {
			// Only Strings get a length; -1 marks every other value. The checks are cumulative: a
			// 204800-char string exceeds 102400 and 10240 but not 1048576, so it is logged twice.
			// Lengths are counted in chars.
			int stringLength = value instanceof String ? ((String) value).length() : -1;
			if (stringLength != -1) {
				if (stringLength > 1024 * 1024) {
					LOGGER.log(Level.SEVERE,"-----String Lenght more than 1MB----{0}", stringLength);
				}
				if (stringLength > (1024 * 100)) {
					LOGGER.log(Level.SEVERE, "-----String Lenght more than 100KB----{0}", stringLength);
				}
				if (stringLength > (1024 * 10)) {
					LOGGER.log(Level.SEVERE, "-----String Lenght more than 10KB----{0}", stringLength);
				}
			}
			// Name shown in error messages. It is replaced by the component's link name once that
			// name is known.
			String clientVariable = variableName;
			try {
				//Checking whether THIS.VARIABLES is used by user or not;
				// node type 191: composite variable reference, 815: field referenced by ID
				if(statementTree.getChild(0).getType() == 191)
				{
					// Reference node under the composite target. For THIS.VARIABLES.name its
					// children are VARIABLES and name. For THIS.VARIABLES.group.name there are
					// three children, so the group is at index 1 and the name at index 2.
					CommonTree variableTree = (CommonTree) statementTree.getChild(0).getChild(0);
					SpecialVariable specialVariable = null;
					if(variableTree.getText().toUpperCase().equals("THIS") && variableTree.getChild(0).getText().toUpperCase().equals("VARIABLES")) {
						// A reference without a group resolves in "$default".
						String groupName = "$default";
						int variableIndex = 1;
						if(variableTree.getChildCount() == 3) {
							groupName = variableTree.getChild(1).getText();
							variableIndex++;
						}
						String variableName = variableTree.getChild(variableIndex).getText();
						specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
					}
					else if(variableTree.getText().toUpperCase().equals("THISAPP") && variableTree.getChild(0).getText().toUpperCase().equals("VARIABLES")) {
						// THISAPP.VARIABLES form: child 1 holds a numeric variable id.
						specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(variableTree.getChild(1).getText()));
					}
					// Only set when one of the two forms above matched; other composite targets
					// continue to the checks below.
					if(specialVariable != null) {
						try {
							// Called for its exception alone. A restriction is rethrown with this
							// line and then filed by the outer catch.
							referencer.getSpecialVariableFactory().isUpdateRestricted();
						} catch (ExecutionException executeEx) {
							executeEx.setLine(statementTree.getLine());
							throw executeEx;
						}
						// Label used in the denial messages.
						String variableType = specialVariable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : "Application Variable";
						if( specialVariable.isModifiable() ) {
							// A null assignment to a modifiable special variable files the
							// null-update error.
							if(value == null)
							{
								ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableNullUpdateDenied", new String[] {variableType, specialVariable.getSpecialVariableName()}, statementTree.getLine());
							}
							specialVariable.setSpecialValue(value);
							// Returning here keeps the value out of the form entity and the
							// workflow result.
							return;
						} else {
							ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableModificationDeniedVariableLevelError", new String[] {variableType, specialVariable.getSpecialVariableName()}, statementTree.getLine());
						}
					}
				}
				// A field-by-id target that the factory knows as a special variable is updated
				// through the factory, and its id is variableName.
				if (referencer.getSpecialVariableFactory()!=null &&statementTree.getChild(0).getType() == 815 && referencer.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(variableName)) ) {
					SpecialVariable specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(variableName));
					try {
						referencer.getSpecialVariableFactory().isUpdateRestricted();
					} catch (ExecutionException executeEx) {
						executeEx.setLine(statementTree.getLine());
						throw executeEx;
					}
					if( specialVariable.isModifiable() ) {
						// Unlike the THIS/THISAPP branch, this setter also receives the
						// referencer.
						specialVariable.setSpecialValue(value, referencer);
					} else {
						// THIS.VARIABLES maps to Global, THISAPP.VARIABLES to Application, and
						// anything else to Page.
						String variableType = specialVariable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : specialVariable.getSpecialType().equalsIgnoreCase("THISAPP.VARIABLES") ? "Application Variable" : "Page Variable";
						ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableModificationDeniedVariableLevelError", new String[] {variableType, specialVariable.getSpecialVariableName()}, statementTree.getLine());
					}
					// Returns whether the variable was updated or denied, so the form and workflow
					// stores are skipped.
					return;
				}
				// With a running form, the target's link name is looked up for error messages and
				// the form id is passed on. Without a running form, null is passed as the form id.
				if (referencer.getRunTimeForm() != null) {
					NView nview = getNView(referencer.getRunTimeForm().getFormID(), referencer);
					if (statementTree.getChild(0).getType() == 815) {
						NViewComponent nviewComp = nview.getNViewCompDetail(Long.valueOf(variableName));
						clientVariable = nviewComp.getLinkName();
					}
					updateValue(nview.getFormID(), value, referencer);
				}
				else{
					updateValue(null, value, referencer);
				}
			} catch (ExecutionException executeEx) {
				executeEx.setLine(statementTree.getLine());
				// Filed on the resultant, so the caller continues.
				fileError(executeEx, referencer);
			}catch(Exception e){
				// Also covers failures such as Long.valueOf on a non-numeric name. Here value + ""
				// renders null as "null".
				fileError(ExecutionException.getInstance(106, "invalidValueDetail", "invalidValueDetail", new String[]{value + "", clientVariable}, getLine()), referencer);
			}
			return;
		}
		try{
			// External value path: each non-null referencer is attached. An attach failure is only
			// logged, so the variable is still stored.
			for(ColumnReferencer colref : colrefs){
				if(colref != null){
					((ValueInterface)value).addFormfields(colref);
				}
			}
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while loading columnreferencers in valueobject");
		}
		// Stored through the overridable getWFResult hook, not directly on the referencer.
		getWFResult(referencer).addVariable(variableName, (ValueInterface)value);
	}

	/**
	 * Writes to the current entity of formID's form when the target is a qualifying field;
	 * otherwise stores a workflow variable. ExecutionExceptions are rethrown for the
	 * single-argument overload to file, and other exceptions are filed here as code 106.
	 */
	protected void updateValue(Long formID, Object value, ExecutionReferencer referencer)
	{
		String clientVariable = variableName;
		try 
		{
			if (statementTree.getChild(0).getType() == 815 || statementTree.getChild(0).getType() == 191)
			{
				NView nview = getNView(formID, referencer);
				NViewComponent nviewComp = nview.getNViewCompDetail(Long.valueOf(variableName));
				// Notes components are never written to the entity. A plain field reference (815)
				// qualifies on that alone, but a composite reference (191) also needs a group or
				// users field; everything else becomes a workflow variable.
				if ( ( !nviewComp.isNotesComponent() ) && ( statementTree.getChild(0).getType() != 191 || ( nviewComp.isGroupField() || nviewComp.isUsersField()) ))
				{
					clientVariable = nviewComp.getLinkName();
					if ( nviewComp.isUsersField() && value instanceof String) 
					{
						// For a composite users-field reference, the second child of the reference
						// node is used if present, otherwise the first. Its text "emailid" or
						// "Email" selects an EMAIL_ID lookup; any other text passes null.
						CommonTree varTree = 
								statementTree.getChild(0).getType() == 191
								? ( statementTree.getChild(0).getChild(0).getChild(1) != null ? (CommonTree)statementTree.getChild(0).getChild(0).getChild(1) : (CommonTree)statementTree.getChild(0).getChild(0).getChild(0) )
								: null;
						value = referencer.getExternal().getUserIdFromUserValue( (String) value , ( varTree != null && (varTree.getText().equalsIgnoreCase("emailid") || varTree.getText().equalsIgnoreCase("Email"))) ? "EMAIL_ID" : null, nviewComp.getComponentID());
					}
					// Taken before the typecast, which can replace the LocalValueObject.
					boolean isCurrentValue = (value instanceof LocalValueObject && ((LocalValueObject)value).isCurrentEntity());
					value = DataTypesUtil.typecastBasedOnNViewComp(nviewComp, value, referencer);
					// Default column, which the lookup branch below replaces with the relation
					// table name.
					String colName = nviewComp.getColumnName();

					if ( nviewComp.isGroupField()) //Group field
					{
						// The current entity's group column holds the group entity's key. The key
						// of the entity returned by updateGroupFieldEntity becomes the stored
						// value, or null if none is returned.
						Entity currEntity = referencer.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()).getCurrentEntity();
						Long currentPk = (Long) currEntity.getValue(nviewComp.getColumnName());
						RunTimeApp runTimeApp =referencer.getRunTimeApp(nviewComp.getNView().getAppID());
						NViewComponent subFieldComp = null;
						// A sub-field is only resolved for a single chain such as field.sub; the
						// child's text is parsed as the sub-component id.
						if (statementTree.getChild(0).getType() == 191  && statementTree.getChild(0).getChildCount() == 1 && statementTree.getChild(0).getChild(0).getChildCount() == 1)
						{
							Long subCompID = Long.valueOf(statementTree.getChild(0).getChild(0).getChild(0).toString());
							subFieldComp = nviewComp.getGroupComponent(subCompID);
						}
						Entity newEntity = referencer.getExternal().updateGroupFieldEntity(nviewComp, subFieldComp, runTimeApp, currentPk, true, value, isCurrentValue);	
						/**Populating the entity*/
						value = newEntity != null ? newEntity.getPK() : null;
					}

					// Lookup fields: the select column starts as the column name. It becomes the
					// referenced view's key when the action is not template based and a referenced
					// view exists. A LocalValueObject is unwrapped and always uses that key.
					if ( nviewComp.isSelectComponent() && ( !nviewComp.isInlineComponent()) ) {

						colName = nviewComp.getRelTableName(); // instead of nviewComp.getColumnName() 
						String selectColumn = nviewComp.getColumnName();
						if (!referencer.getSystemProperties().isTemplateBasedAction() && nviewComp.getRefNView() != null) {
							selectColumn = nviewComp.getRefNViewPK();
						}
						if (value instanceof LocalValueObject) {
							value = ((ValueInterface)value).getValue();
							selectColumn = nviewComp.getRefNViewPK();
						}
						value = referencer.getExternal().updateLookupEntity(referencer.getRunTimeApp(nviewComp.getRefNView().getAppID()), nviewComp, value, selectColumn);
					}

					// File fields, skipped for client-based actions. A multi-file value must be an
					// ArrayList no longer than the file count; a count of 3 with 4 files throws
					// fileUploadLimit. Type 43 selects the MultiFile message key and any other
					// type the MultiImage key.
					if ( nviewComp.isFileBasedComponent() && ( !referencer.getSystemProperties().isClientBasedAction() ) ) {
						try
						{
							String selectColumn = null;
							if(nviewComp.isMultiFileComponent()){
								if(!(value instanceof ArrayList)) {
									String errorMessageKey = nviewComp.getComponentType().intValue() == 43 ? "MultiFileInvalidValue" : "MultiImageInvalidValue";
									throw ExecutionException.getInstance(100, errorMessageKey, errorMessageKey, new String[] {nviewComp.getLinkName()},-1);
								}
								if((((ArrayList)value).size()) > nviewComp.getFileCount().intValue()) {
									throw ExecutionException.getInstance(100, "fileUploadLimit", "fileUploadLimit", new String[] {nviewComp.getLinkName(), String.valueOf(nviewComp.getFileCount())},-1);
								}
								selectColumn = nviewComp.getNestedFormCompBean().getColumnName();
							}
							// The temp-file value is resolved first, and its result is then mapped
							// to a stored file path.
							value = referencer.getExternal().getDelugeFileSource().getTempFileValue(value, nviewComp.getComponentType(), nviewComp.getComponentID());
							value = referencer.getExternal().getDelugeFileSource().getZFSFilePathValue(value, nviewComp.getComponentType(), referencer.getExternal().getSystemProperties().getAdminZuID());
							if(nviewComp.isMultiFileComponent()) {
								value = referencer.getExternal().updateLookupEntity(referencer.getRunTimeApp(nviewComp.getNView().getAppID()), nviewComp, value, selectColumn);
							}
						}
						catch(ExecutionException e) {
							// Rethrown so that the type and limit errors above reach the caller
							// unchanged and skip the fallback below.
							throw e;
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE,"Invalid Files updated through Deluge - File Type : {0}, Value : {1}, Exception Trace : {2}", new Object[]{value.getClass(), value, e} );
							LOGGER.log(Level.INFO," updateValue unable to duplicate file path to get file : {0}",new Object[]{ e.getMessage()} );

							// A multi-file failure is reported as invalidFileUploadValue. A single
							// file falls back to getFilePath on the value's string form.
							if(nviewComp.isMultiFileComponent())
								throw ExecutionException.getInstance(100, "invalidFileUploadValue", "invalidFileUploadValue", new String[] {nviewComp.getLinkName()},-1);
							value = referencer.getExternal().getDelugeFileSource().getFilePath(value.toString(), null);
						}
					}

					// Date values are cast to Timestamp and shifted from the symbol table's time
					// zone to the external time zone.
					if ( nviewComp.isDateTimeComponent() && ( value instanceof Date ) ) {
						value = DataTypes.convertTimeZone((Timestamp)value, referencer.getSymbolTable().getTimeZone() , referencer.getExternal().getTimeZone());
					}
					// Final write: colName in the component view's table, added as a column of the
					// form's current entity.
					referencer.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()).getCurrentEntity().addColumn(Util.convertToColumnValObj(new Table(nviewComp.getNView().getTableName()), colName, value));
				} else {
					// Non-qualifying components are stored as workflow variables, with the tree
					// and time format passed along.
					referencer.getWfResult().addVariable(variableName, value, statementTree, referencer.getSymbolTable().is24HrFormat());
				}
			}
			else
			{
				// Defaults to 24-hour format when there is no symbol table.
				Boolean is24HrFormat = referencer.getSymbolTable() == null || referencer.getSymbolTable().is24HrFormat();
				// A v1 Collection is rebuilt as a TSCollection by re-reading its string form as a
				// map or a list.
				if (value instanceof Collection) {
					Collection collection = (Collection) value;
					value = new TSCollection(collection.isMap().booleanValue() ? TSHashMap.getInstance(collection.getObj().toString()) : TSArrayList.getInstance(collection.getObj().toString()));
				}
				referencer.getWfResult().addVariable(variableName, value, statementTree, is24HrFormat);
			}
		}
		catch(ExecutionException eex) {
			// Rethrown so the caller attaches the line and files it.
			throw eex;
		}catch(Exception e){
			fileError(ExecutionException.getInstance(106, "invalidValueDetail", "invalidValueDetail", new String[]{value + "" , clientVariable}, getLine()), referencer);
		}
	}

	/**
	 * Mirror of updateValue for expression-built statements. DotExpression plays the role of node
	 * 191 and ReferenceIDExpression that of node 815, and lines come from lineNo.
	 */
	protected void updateValueUsingExpr(Object value, ExecutionReferencer referencer){
		if (!(value instanceof ExternalValueObject)) {
			int stringLength = value instanceof String ? ((String) value).length() : -1;
			if (stringLength != -1) {
				if (stringLength > 1024 * 1024) {
					LOGGER.log(Level.SEVERE,"-----String Lenght more than 1MB----{0}", stringLength);
				}
				if (stringLength > (1024 * 100)) {
					LOGGER.log(Level.SEVERE, "-----String Lenght more than 100KB----{0}", stringLength);
				}
				if (stringLength > (1024 * 10)) {
					LOGGER.log(Level.SEVERE, "-----String Lenght more than 10KB----{0}", stringLength);
				}
			}
			String clientVariable = variableName;
			try {
				
				// Checking whether THIS.VARIABLES is used by user or not while updating;
				if( leftExpression instanceof DotExpression) {
					// The first member of the dot chain stands in for the tree's variable node,
					// with the same child layout.
					DotExpression dotExpression = (DotExpression)leftExpression;
					DotExpression.Member variableNode = dotExpression.getChild(0); 
					SpecialVariable specialVariable = null;
					if(  variableNode.getText().equalsIgnoreCase("THIS") && variableNode.getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
						String groupName = "$default";
						int variableIndex = 1;
						if(variableNode.getChildCount() == 3) {
							groupName = variableNode.getChild(1).getText();
							variableIndex++;
						}
						String variableName = variableNode.getChild(variableIndex).getText();
						specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
					}
					else if( variableNode.getText().equalsIgnoreCase("THISAPP") && variableNode.getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
						specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(variableNode.getChild(1).getText()));
					}
					if(specialVariable != null) {
						try {
							referencer.getSpecialVariableFactory().isUpdateRestricted();
						} catch (ExecutionException executeEx) {
							// This path takes the line from the expression itself, while the
							// messages below use lineNo.
							executeEx.setLine(leftExpression.getLine());
							throw executeEx;
						}
						String variableType = specialVariable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : "Application Variable";
						if( specialVariable.isModifiable() ) {
							if(value == null)
							{
								ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableNullUpdateDenied", new String[] {variableType, specialVariable.getSpecialVariableName()}, getLineUsingExpr());
							}
							specialVariable.setSpecialValue(value);
							return;
						} else {
							ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableModificationDeniedVariableLevelError", new String[] {variableType, specialVariable.getSpecialVariableName()}, getLineUsingExpr());
						}
					}
				}
				
				// Checking whether PAGE.VARIABLES is used by user or not while updating;
				if (referencer.getSpecialVariableFactory()!=null && leftExpression instanceof ReferenceIDExpression && referencer.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(variableName)) ) {
					// Same page-level handling as the tree path, keyed by variableName as an id.
					SpecialVariable specialVariable = referencer.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(variableName));
					try {
						referencer.getSpecialVariableFactory().isUpdateRestricted();
					} catch (ExecutionException executeEx) {
						executeEx.setLine(getLineUsingExpr());
						throw executeEx;
					}
					if( specialVariable.isModifiable() ) {
						specialVariable.setSpecialValue(value, referencer);
					} else {
						String variableType = specialVariable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : specialVariable.getSpecialType().equalsIgnoreCase("THISAPP.VARIABLES") ? "Application Variable" : "Page Variable";
						ErrorConstants.fileError(139, "specialVariableModificationDenied" , "specialVariableModificationDeniedVariableLevelError", new String[] {variableType, specialVariable.getSpecialVariableName()}, leftExpression.getLine());
					}
					return;
				}
				// Same form-id routing as the tree path; the link name is only resolved for
				// ReferenceIDExpression targets.
				if (referencer.getRunTimeForm() != null) {
					Long formID = referencer.getRunTimeForm().getFormID();
					if (leftExpression instanceof ReferenceIDExpression) {
						NView nview = getNView(formID, referencer);
						NViewComponent nviewComp = nview.getNViewCompDetail(Long.valueOf(variableName));
						clientVariable = nviewComp.getLinkName();
					}
					updateValueUsingExpr(formID, value, referencer);
				}
				else{
					updateValueUsingExpr(null, value, referencer);
				}
			} catch (ExecutionException executeEx) {
				// Filed with lineNo, not thrown.
				executeEx.setLine(getLineUsingExpr());
				fileError(executeEx, referencer);
			}catch(Exception e){
				fileError(ExecutionException.getInstance(106, "invalidValueDetail", "invalidValueDetail", new String[]{value + "", clientVariable}, getLineUsingExpr()), referencer);
			}
			return;
		}
		try{
			// Same external-value storage as the tree path.
			for(ColumnReferencer colref : colrefs){
				if(colref != null){
					((ValueInterface)value).addFormfields(colref);
				}
			}
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while loading columnreferencers in valueobject");
		}
		getWFResult(referencer).addVariable(variableName, (ValueInterface)value);
	}

	/**
	 * Mirror of the formID overload of updateValue, using leftExpression's type in place of tree
	 * node types.
	 */
	protected void updateValueUsingExpr(Long formID, Object value, ExecutionReferencer referencer)
	{
		String clientVariable = variableName;
		try 
		{
			if (leftExpression instanceof ReferenceIDExpression ||
				leftExpression instanceof DotExpression ) {
				NView nview = getNView(formID, referencer);
				NViewComponent nviewComp = nview.getNViewCompDetail(Long.valueOf(variableName));
				// Same qualification rule: DotExpression targets need a group or users field.
				if ( ( !nviewComp.isNotesComponent() ) && ( !(leftExpression instanceof DotExpression) || (nviewComp.isGroupField() || nviewComp.isUsersField()) ) ) {
					clientVariable = nviewComp.getLinkName();
					if ( nviewComp.isUsersField() && value instanceof String) {
						
						DotExpression dotExpression = null;
						DotExpression.Member memberChild = null;
						// The member's second child is preferred and the first is the fallback, as
						// in the tree path.
						if(leftExpression instanceof DotExpression) {
							dotExpression = (DotExpression) leftExpression;
							DotExpression.Member member = dotExpression.getChild(0);
							memberChild = member.getChild(0);
							if(member.getChild(1) != null) {
								memberChild = member.getChild(1);
							} 
						}
						value = referencer.getExternal().getUserIdFromUserValue((String)value, 
								( memberChild != null ) && (memberChild.getText().equalsIgnoreCase("emailid") || memberChild.getText().equalsIgnoreCase("Email")) ? "EMAIL_ID" : null,
								nviewComp.getComponentID());
					}
					boolean isCurrentValue = (value instanceof LocalValueObject && ((LocalValueObject)value).isCurrentEntity());
					value = DataTypesUtil.typecastBasedOnNViewComp(nviewComp, value, referencer);
					String colName = nviewComp.getColumnName();

					if ( nviewComp.isGroupField()) //Group field
					{
						Entity currEntity = referencer.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()).getCurrentEntity();
						Long currentPk = (Long) currEntity.getValue(nviewComp.getColumnName());
						RunTimeApp runTimeApp =referencer.getRunTimeApp(nviewComp.getNView().getAppID());
						NViewComponent subFieldComp = null;
						if (leftExpression instanceof DotExpression)
						{
							DotExpression dotExpression = (DotExpression) leftExpression;
							// Sub-field only for a single member with a single child, whose text
							// is the sub-component id.
							if(dotExpression.getChildCount() == 1  && dotExpression.getChild(0).getChildCount() == 1) {
								Long subCompID = Long.valueOf(dotExpression.getChild(0).getChild(0).getText());
								subFieldComp = nviewComp.getGroupComponent(subCompID);
							}
						}
						Entity newEntity = referencer.getExternal().updateGroupFieldEntity(nviewComp, subFieldComp, runTimeApp, currentPk, true, value, isCurrentValue);	
						/**Populating the entity*/
						value = newEntity != null ? newEntity.getPK() : null;
					}

					if ( nviewComp.isSelectComponent() && ( !nviewComp.isInlineComponent()) ) {
						colName = nviewComp.getRelTableName(); // instead of nviewComp.getColumnName() 
						String selectColumn = nviewComp.getColumnName();
						if (!referencer.getSystemProperties().isTemplateBasedAction() && nviewComp.getRefNView() != null) {
							selectColumn = nviewComp.getRefNViewPK();
						}
						if (value instanceof LocalValueObject) {
							value = ((ValueInterface)value).getValue();
							selectColumn = nviewComp.getRefNViewPK();
						}
						value = referencer.getExternal().updateLookupEntity(referencer.getRunTimeApp(nviewComp.getRefNView().getAppID()), nviewComp, value, selectColumn);
					}

					if ( nviewComp.isFileBasedComponent() && ( !referencer.getSystemProperties().isClientBasedAction() ) ) {
						try
						{
							String selectColumn = null;
							if(nviewComp.isMultiFileComponent()){
								if(!(value instanceof ArrayList)) {
									String errorMessageKey = nviewComp.getComponentType().intValue() == 43 ? "MultiFileInvalidValue" : "MultiImageInvalidValue";
									throw ExecutionException.getInstance(100, errorMessageKey, errorMessageKey, new String[] {nviewComp.getLinkName()},-1);
								}
								if((((ArrayList)value).size()) > nviewComp.getFileCount().intValue()) {
									throw ExecutionException.getInstance(100, "fileUploadLimit", "fileUploadLimit", new String[] {nviewComp.getLinkName(), String.valueOf(nviewComp.getFileCount())},-1);
								}
								selectColumn = nviewComp.getNestedFormCompBean().getColumnName();
							}
							value = referencer.getExternal().getDelugeFileSource().getTempFileValue(value, nviewComp.getComponentType(), nviewComp.getComponentID());
							value = referencer.getExternal().getDelugeFileSource().getZFSFilePathValue(value, nviewComp.getComponentType(), referencer.getExternal().getSystemProperties().getAdminZuID());
							if(nviewComp.isMultiFileComponent()) {
								value = referencer.getExternal().updateLookupEntity(referencer.getRunTimeApp(nviewComp.getNView().getAppID()), nviewComp, value, selectColumn);
							}
						}
						catch(ExecutionException e) {
							throw e;
						}
						catch(Exception e)
						{
							LOGGER.log(Level.SEVERE,"Invalid Files updated through Deluge - File Type : {0}, Value : {1}, Exception Trace : {2}", new Object[]{value.getClass(), value, e} );
							LOGGER.log(Level.INFO," updateValue unable to duplicate file path to get file : {0}",new Object[]{ e.getMessage()} );

							if(nviewComp.isMultiFileComponent())
								throw ExecutionException.getInstance(100, "invalidFileUploadValue", "invalidFileUploadValue", new String[] {nviewComp.getLinkName()},-1);
							value = referencer.getExternal().getDelugeFileSource().getFilePath(value.toString(), null);
						}
					}

					if ( nviewComp.isDateTimeComponent() && ( value instanceof Date ) ) {
						value = DataTypes.convertTimeZone((Timestamp)value, referencer.getSymbolTable().getTimeZone() , referencer.getExternal().getTimeZone());
					}
					referencer.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()).getCurrentEntity().addColumn(Util.convertToColumnValObj(new Table(nviewComp.getNView().getTableName()), colName, value));
				} else {
					// getRightExpression returns null in this class, so addVariableUsingExpr gets
					// null unless a subclass overrides it.
					referencer.getWfResult().addVariableUsingExpr(variableName, value, getRightExpression(), referencer.getSymbolTable().is24HrFormat());
				}
			} else {
				Boolean is24HrFormat = referencer.getSymbolTable() == null || referencer.getSymbolTable().is24HrFormat();
				if (value instanceof Collection) {
					Collection collection = (Collection) value;
					value = new TSCollection(collection.isMap().booleanValue() ? TSHashMap.getInstance(collection.getObj().toString()) : TSArrayList.getInstance(collection.getObj().toString()));
				}
				referencer.getWfResult().addVariableUsingExpr(variableName, value, getRightExpression(), is24HrFormat);
			}
		}
		catch(ExecutionException eex) {
			throw eex;
		}catch(Exception e){
			fileError(ExecutionException.getInstance(106, "invalidValueDetail", "invalidValueDetail", new String[]{value + "" , clientVariable}, leftExpression.getLine()), referencer);
		}
	}

	/**
	 * Counts the statement on the resultant, then lets ErrorUtil check the statement limit against
	 * the tree.
	 */
	@Override
	public void execute(ExecutionReferencer referencer)
	{
		referencer.getResultant().statementIncremental();
		ErrorUtil.fileLimitExcep(referencer, statementTree);
	}
	
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		// Same counting as execute, with the limit check keyed by lineNo.
		referencer.getResultant().statementIncremental();
		ErrorUtil.fileLimitExcep(referencer, lineNo);
	}

	/**
	 * Keeps only the entities of the query's own table, in fetched-key order; other tables in the
	 * result are ignored. A null result gives an empty set.
	 */
	protected EntitySet fireQueryTest(Query selQry, ExecutionReferencer referencer) throws Exception{
		EntitySet returnEntitySet = EntitySet.getInstance();
		HashMap<String,EntitySet> resultSet = referencer.getQueryInterface().fetchRecords(selQry, referencer);
		if( resultSet != null ) {
			if(resultSet.containsKey(selQry.getTable().getTableName()) ) {
				String tableName = selQry.getTable().getTableName();
				List<Long> pks = resultSet.get(tableName).getFetchedPKs();
				for( Long pk : pks) {
					Entity fetchedEntity = resultSet.get(tableName).getEntity(pk);
					returnEntitySet.addEntity(fetchedEntity);
				}
			}
		}
		return returnEntitySet;
	}
	
	/**
	 * Every log goes to the resultant; type 4 (alert) is also written at SEVERE.
	 */
	protected void fileLog( DebugLogger log,ExecutionReferencer referencer )
	{
		// type 4: alert log
		if( log.getType() == 4 ) {
			LOGGER.log(Level.SEVERE, "::[StatementImpl][fileLog]:: Alert Statement Value added ::");
		}
		referencer.getResultant().addLogger(log);
	}
	
	/**
	 * Errors are recorded on the resultant, not raised here.
	 */
	protected void fileError( ExecutionException eex, ExecutionReferencer referencer )
	{
		referencer.getResultant().fileError(eex);
	}
	
	@Override
	public int getLine()
	{
		// Needs statementTree; statements built from expressions use getLineUsingExpr.
		return statementTree.getLine();
	}
	public int getLineUsingExpr()
	{
		return  lineNo;
	}

	protected WorkflowResult getWFResult(ExecutionReferencer referencer)
	{
		return referencer.getWfResult();
	}

	/**
	 * Resolves the view through the symbol table. formID can be null when no form is running.
	 */
	protected NView getNView( Long formID, ExecutionReferencer referencer) throws Exception
	{
		return referencer.getSymbolTable().getNView(formID);
	}

	/**
	 * Requires a running form.
	 */
	protected NView getNView( ExecutionReferencer referencer) throws Exception
	{
		return getNView( referencer.getRunTimeForm().getFormID(), referencer);
	}

	protected ValueInterface getValueObject(ExecutionReferencer referencer)
	{
		return getValueObject(getVariableName(), referencer);
	}

	/**
	 * Reads from the same workflow result that updateValue writes through getWFResult.
	 */
	protected ValueInterface getValueObject(String variableName,ExecutionReferencer referencer)
	{
		return getWFResult(referencer).getValueObject(variableName);
	}
	public QueryFormer getQueryFormer()
	{
		return qryFormer;
	}

	public void setQueryFormer( QueryFormer qryFormer)
	{
		this.qryFormer = qryFormer;
	}

	protected boolean hasQueryFormer()
	{
		return qryFormer != null;
	}

	/**
	 * Appends despite the setter name; duplicates and nulls are kept, and the nulls are skipped on
	 * use.
	 */
	public void setColrefs(ColumnReferencer columnReferencer){
		colrefs.add(columnReferencer);
	}

	@Override
	public void deleteUsedVariables(ExecutionReferencer referencer) {
		// Removes the listed names from the shared evaluator.
		referencer.getExprEvaluator().deleteVariables(variablesToBeRemoved);
	}

	@Override
	public void setVariablesToBeRemoved(List<String> variablesToBeRemoved) {
		// Keeps the caller's list reference.
		this.variablesToBeRemoved = variablesToBeRemoved;
	}

	public DelugeExpression getLeftExpression()
	{
		return leftExpression;
	}

	/**
	 * Returns null in this class; the value is passed straight to addVariableUsingExpr.
	 */
	public DelugeExpression getRightExpression()
	{
		return null;
	}

	
}
