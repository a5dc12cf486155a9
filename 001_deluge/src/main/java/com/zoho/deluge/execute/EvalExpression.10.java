package com.zoho.deluge.execute;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.creator.cpa.field.FormField;
import com.zoho.creator.cpa.field.RelationshipPath;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.manager.QueryManager;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression {
	
	ExecutionReferencer reference = null;
	private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
	int countofMultiSelect = 0;
	/**
	 * Read from configuration once, when the instance is created.
	 */
	boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
    
	public Query revampcriteriainquery(NView refNView, CommonTree criteriaTree,CommonTree sortRangeTree,Query query) throws Exception{
		List<Long> pks = null;
		// Captured before the PK-only column swap below, so that setFetchStatement can put the
		// original selection back once the primary keys are known.
		List<SelectColumn> selectColumns = ((SelectQuery)query).getColumns();
		CommonTree sortTree = null,rangeTree = null;
        // The CPA path builds a FieldCriteria and asks QueryManager for the PKs. The other path
        // runs the query itself.
        if(reference.getExternal().isCPAFetchCriteriaEnabled()){
            FieldCriteria fCriteria = getCPACriteria(refNView, criteriaTree,false);
            if(sortRangeTree !=null){
            	// The sort and range parts are taken from the first child of each type, and either
            	// may be absent.
            	sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
	            rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
            }
            try {
            	SortField[] sort = sortTree !=null?returnCpaSortfields(sortTree, refNView):null;
            	// A non-null sort tree with a null result means a multi-select field is in the
            	// sort, because returnCpaSortfields returns null in that case.
            	if(sortTree!=null && sort==null){
            		 pks = (List<Long>) getReference().getQueryInterface().fireAndGetColumnValues(query,refNView.getTableName(),refNView.getPk());
            	}
            	com.zoho.creator.cpa.query.Range range = rangeTree !=null?getcpaRangeFromTree(rangeTree):null;
				// This assignment always replaces any PKs fetched just above.
				pks = QueryManager.getInstance().getPKValues(refNView.getFormID(), fCriteria, sort,range);
			} catch (Exception e) {
				// Logged and rethrown, so a CPA failure never falls back to the query path.
				LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
				throw e;
			}
        }else{
        	// This is a two-phase fetch. The first query selects only the primary key column. The
        	// query is then rewritten to filter on those keys and select the original columns.
        	List<SelectColumn> pkColumns = new ArrayList<>();
        	SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()),refNView.getPk());
        	pkColumns.add(pkColumn);
        	((SelectQuery) query).removeAndAddColumns(pkColumns);
        	pks = (List<Long>) reference.getQueryInterface().fireAndGetColumnValues(query,refNView.getTableName(),refNView.getPk());
        }
        // The PKs from either path become the criteria of the final fetch.
        Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);
        setFetchStatement(query, pkCriteria, selectColumns);
        return query;
    }	   

    /**
     * This Method accepts the query, pkCriteria Object and the select columns as arguments and forms the 
     * fetch statement
     *
     * @param  qry a SelectQuery Object
     * @param  pkCriteriaObj Criteria for the selectQuery. it would contain the Objects using in statement
     * @param  selectColumns columns to be selected by the query
     */
    public void setFetchStatement(Query qry,Criteria pkCriteriaObj,List<SelectColumn> selectColumns){
		((SelectQuery) qry).setCriteria(pkCriteriaObj);
		((SelectQuery) qry).removeAndAddColumns(selectColumns);		
    }
	
    /**
     * This method accepts the SelectQuery object, sort tree and the nview object ( of the form)
     * to construct the SortColumn object and set it to the query
     *
     * @param  selQuery a SelectQuery Object
     * @param  sortTree sorting details
     * @param  refNView nview object of the form
     * @param  hasCriteria whether the fetch has a criteria
     */
    public void setSortToQuery(SelectQuery selQuery,CommonTree sortTree,NView refNView,boolean hasCriteria){
        for(int childInd=0;childInd<sortTree.getChildCount();childInd++){
            CommonTree sortChild = (CommonTree) sortTree.getChild(childInd);
            Boolean isAsc = Boolean.TRUE;
            // A sort child with exactly one child carries its direction. Only "desc" in any case
            // gives descending, and anything else stays ascending.
            if(sortChild.getChildCount() == 1){
                String sortOption = sortChild.getChild(0).getText();
                if(sortOption.equalsIgnoreCase("desc")){
                    isAsc = Boolean.FALSE;
                }
            }
            Column sortColumn = constructColumnObj(selQuery, refNView, sortChild);
            try {
            	Long appID = reference.getRunTimeApp() != null?reference.getRunTimeApp().getAppID():null;
            	// The restriction checks run only when the criteria-restriction flag was true when
            	// this instance was created.
            	boolean isCloud = isCPACriteriaLimitationsEnabled;
            	if(isCloud){
            		NViewComponent sortField = refNView.getNViewCompDetail(Long.valueOf(sortChild.getText()));
            		if(sortField.isMultiSelectComponent() || sortField.isMultiSelectUsersField()){
            			LOGGER.log(Level.SEVERE,"sort multiselect:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ",new Object[]{sortField.getComponentID(),sortField.getLinkName(),reference.getFileID(),appID});
            			ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort",new String[]{"multi-select"},sortChild.getLine());
            		}
            		else if(sortField.isGroupField()){
            			LOGGER.log(Level.SEVERE,"sort Group Component:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ",new Object[]{sortField.getComponentID(),sortField.getLinkName(),reference.getFileID(),appID});
            			ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort",new String[]{"composite"},sortChild.getLine());		
            		}
            		// Old picklist fields in the sort are flagged on the query only when the fetch
            		// also has a criteria.
            		if(hasCriteria && sortField.isOldPicklistComponent()){
            			LOGGER.log(Level.SEVERE,"Found usage for Old picklist in sort by of fetch records with criteria - execution flow ::: CompID = {0} :: CompName = {1} :: AppID = {2} ::  FileID = {3}",new Object[]{sortField.getComponentID(),sortField.getLinkName(),appID,reference.getFileID()});
            			selQuery.setOldPicklistInSort(true);	
            		}
            	}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"sort multiselect::::");
				if(e instanceof ExecutionException){
					throw (ExecutionException) e;
				}
			}
            selQuery.addSortColumn(new SortColumn(sortColumn,isAsc));
        }
    }

    /**
     * Builds the CPA sort fields for the sort tree; returns null when a multi-select field is sorted on.
     */
    public SortField[] returnCpaSortfields(CommonTree sortTree,NView parentNView) throws Exception {
    	// The array has one slot per sort child. A lookup or subform whose referenced component is
    	// not found leaves its slot null.
    	SortField[] sortfields = new SortField[sortTree.getChildCount()];
        for (int childInd = 0; childInd < sortTree.getChildCount(); childInd++) {
            CommonTree sortChild = (CommonTree) sortTree.getChild(childInd);
            Boolean isAsc = Boolean.TRUE;
            if(sortChild.getChildCount() ==1){
            	String sortOption = sortChild.getChild(0).getText();
            	if(sortOption.equalsIgnoreCase("desc")){
            		isAsc = Boolean.FALSE;
            	}
            }
            NViewComponent nviewCompDetail = null;
            // Children of type 815 carry a numeric component ID as text. Any other child is looked
            // up by link name.
            if(sortChild.getType() == 815){
            	nviewCompDetail = parentNView.getNViewCompDetail(Long.valueOf(sortChild.getText()));
            }else{
            	String compName = sortChild.getText();
            	nviewCompDetail = parentNView.getNViewCompDetail(compName);
            }
            // One multi-select field in the sort makes the whole result null, even if earlier
            // fields were already built.
            if(nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField()){
            	return null;
            }else{
            	SortField sortfield = null;
            	if(Util.isRelatedComponent(nviewCompDetail)){
            		try {
            			if(nviewCompDetail.isLookup() || nviewCompDetail.isSubForm()){
	            			NView refNView = nviewCompDetail.getRefNView();
	            			NViewComponent refcomp = refNView.getNViewCompDetail(nviewCompDetail.getRefNViewComp());
	            			if(refcomp != null){
		            			// A lookup or subform is sorted through the field it references,
		            			// using a one-step relationship path from this component.
		            			RelationshipPath relpath = RelationshipPath.getInstance(new Long[] { nviewCompDetail.getComponentID()});
		            			FormField formfield = FormField.getInstance(relpath, refcomp.getComponentID());
		            			sortfield = SortField.getInstance(formfield, isAsc);
		            		}
            			}else{
            				FormField formfield = FormField.getInstance(nviewCompDetail.getComponentID());
	            			sortfield = SortField.getInstance(formfield,isAsc);
            			}
            		} catch (Exception e) {
            			LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
            			throw e;
            		}
            	}else{
            		// A group field is sorted by the "ID" component of the NView it belongs to.
            		if(nviewCompDetail.isGroupField()){
            			NView parentnview = nviewCompDetail.getNView();
            			nviewCompDetail = parentnview.getNViewCompDetail("ID");
            		}
            		FormField formField = FormField.getInstance(nviewCompDetail.getComponentID());
        			sortfield = SortField.getInstance(formField, isAsc);
            	}
            	sortfields[childInd] = sortfield;
            }
        }
        return sortfields;
	}
    
    /**
     * This is used to evaluate the start and end Index and return the Range Object for the specified range
     *
     * @param  rangeTree range tree for select query
     * @return  Range object forms from the range tree
     */
    public Range getRangeFromTree(CommonTree rangeTree){
        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
        Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
        // A negative index is reported through fileError with the line of the "from" part.
        if(startInd <0L){
            getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",fromTree.getLine());
        }
        int numberOfObj=-1;
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0}",new String[]{startInd.toString()});
        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
        if(toTree != null){
            Long endInd = Long.valueOf(evaluateExpression((CommonTree) toTree.getChild(0)).toString());
            if(endInd <0L){
                getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",toTree.getLine());
            }
            // The range is inclusive at both ends, so from 0 to 4 gives 5 objects. Without a "to"
            // part, the count stays -1.
            numberOfObj = endInd.intValue() - startInd.intValue() + 1;
            // A start above the end gives a count of zero or less. It is only logged here, and the
            // Range is still built with that count.
            if(startInd > endInd) {
                LOGGER.log(Level.SEVERE,":::Start index greater than End index :: Start index = {0} :: End index = {1} :: Number of Objects = {2}",new Object[]{startInd.toString(),endInd.toString(),numberOfObj});
            }
        }
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0},Number of Objects= {1}",new Object[]{startInd.toString(),numberOfObj});
        // Both indexes are Longs cut to int, so values beyond the int range wrap.
        return new Range(startInd.intValue(), numberOfObj);
    }
    
    public com.zoho.creator.cpa.query.Range getcpaRangeFromTree(CommonTree rangeTree){
        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
        Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
        if(startInd <0L){
            getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",fromTree.getLine());
        }
        int numberOfObj=-1;
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0}",new String[]{startInd.toString()});
        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
        if(toTree != null){
            Long endInd = Long.valueOf(evaluateExpression((CommonTree) toTree.getChild(0)).toString());
            if(endInd <0L){
                getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",toTree.getLine());
            }
            // Inclusive count, as in getRangeFromTree: from 10 to 19 gives 10. There is no check
            // here for start greater than end.
            numberOfObj = endInd.intValue() - startInd.intValue() + 1;
        }
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0},Number of Objects= {1}",new Object[]{startInd.toString(),numberOfObj});
        return com.zoho.creator.cpa.query.Range.getInstance(startInd.intValue(), numberOfObj);
    }

    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Criteria getCriteria(String formLinkName,String criteria){
    	// The cast holds because isCPA is false, so the Criteria-returning path is taken.
    	return (Criteria)getCriteria(formLinkName, criteria,false);
    }
    
    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(String formLinkName,String criteria,boolean isCPA){
    	 NView refNView = null;
    	 try {
			// A failed form lookup is only logged, and a null NView is passed on to the next
			// overload.
			refNView =  getSymbolTable().getNView(formLinkName);
		 } catch (Exception ex) {
				LOGGER.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
		 }
    	 return getCriteria(refNView, criteria,isCPA);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(NView refNView,String criteria){
        return getCriteria(refNView, criteria,false);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(NView refNView,String criteria,boolean isCPA){
    	CommonTree criteriaTree = null;
        try {
            // replaceAll takes a regex, so the dot here matches any single character. "input.Name"
            // becomes "Name".
            criteria = criteria.replaceAll("input.", "");
            // Only this path also strips the "ZC_INPUT." prefix. The join-details and SelectQuery
            // overloads strip "input." alone.
            criteria = criteria.replaceAll("ZC_INPUT.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            WorkflowAnalyzer analyze = WorkflowAnalyzer.getInstance(reference);
            analyze.analyzeCriteria(refNView,criteriaTree);
        } catch (RecognitionException rex) {
            // A parse failure is reported through the resultant with the tree's line if a tree
            // exists, and otherwise with the parser's line.
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
        }
        // The CPA path returns a FieldCriteria and the other path returns a Criteria, which is why
        // the return type is Object.
        if(isCPA){
        	return getCPACriteria(refNView, criteriaTree,false);
        }
        return getCriteria(refNView,criteriaTree,CriteriaUtil.CriteriaContext.FILTER);
    }
    
    public HashMap<String, Object> getCriteriaAndJoinDetails(String formLinkName,String criteria){
    	return getCriteriaAndJoinDetails(formLinkName, criteria, false);
    }
    
    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same along with joinTabs details
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria and joinTables Object which is formed from the criteria  
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(String formLinkName,String criteria,boolean isCPA){
    	NView refNView = null;
    	try {
    		// A failed form lookup is only logged at INFO, and a null NView is passed on.
    		refNView =  getSymbolTable().getNView(formLinkName);
    	} catch (Exception ex) {
    		LOGGER.log(java.util.logging.Level.INFO, "Error on fetching form details :: {0}", new Object[] {ex.getMessage()});
    	}
    	return getCriteriaAndJoinDetails(refNView, criteria, isCPA);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return returns the DelugeCriteria and joinTabs Object which is formed from the criteria and nview 
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(NView refNView,String criteria){
       return getCriteriaAndJoinDetails(refNView, criteria, false);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return returns the DelugeCriteria and joinTabs Object which is formed from the criteria and nview 
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(NView refNView,String criteria, boolean isCPA){
    	CommonTree criteriaTree = null;
        try {
            criteria = criteria.replaceAll("input.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            WorkflowAnalyzer analyze = WorkflowAnalyzer.getInstance(reference);
            analyze.analyzeCriteria(refNView,criteriaTree);
        } catch (RecognitionException rex) {
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
        }
        // "criteria" is always put. "joindetails" is put only in the non-CPA path, taken from the
        // query the criteria was built against.
        HashMap<String,Object> qryDetails = new HashMap<String,Object>();
        Object cri = null;
        if(isCPA){
        	cri = getCPACriteria(refNView,criteriaTree,false);
        }
        else{
        	SelectQuery qry = new SelectQuery(new Table(refNView.getTableName()));
	        // The criteria is built against this query so that the joins it needs are recorded
	        // there and can be returned.
	        cri = getCriteria(refNView,criteriaTree,qry,CriteriaUtil.CriteriaContext.FILTER);
	        qryDetails.put("joindetails", qry.getJoins());
        }
        qryDetails.put("criteria", cri);
        return qryDetails;
    }
    
	public Criteria getCriteria(NView refNView,String criteria,SelectQuery qry,CriteriaUtil.CriteriaContext criteriaContext){
        CommonTree criteriaTree = null;
        try {
            criteria = criteria.replaceAll("input.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            // Unlike the other string overloads, no WorkflowAnalyzer pass runs here. The caller's
            // query collects any joins.
            return getCriteria(refNView,criteriaTree,qry,criteriaContext);
        } catch (RecognitionException rex) {
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
            // On a parse failure, this returns null after reporting the error.
            return null;
        }
	}
	
	/**
	 * The criteria is built through the external handler rather than in this class.
	 */
	public FieldCriteria getCPACriteria(NView refNView, CommonTree criteriaTree, boolean isNegate) {
		return reference.getExternal().getDelugeCriteria(reference,refNView,criteriaTree,isNegate);
	}
    
    
	/**
     * This method takes the criteria tree and  the refNView of the Form as input and return the corresponding Criteria Object
     *
     * @param  refNView NView of the form
     * @param  criteria  tree for select query
     *  @return  returns the DelugeCriteria Object from the criteria  
     */
    public Criteria getCriteria(NView refNView,CommonTree criteriaTree,CriteriaUtil.CriteriaContext criteriaContext){
        // The joins collected by this new query are not returned, so use the query overload when
        // they are needed.
        return getCriteria(refNView, criteriaTree, new SelectQuery(new Table(refNView.getTableName())), criteriaContext);
    }
	
    /**
     * This method takes the criteria tree and  the refNView of the Form and query as input and return the corresponding Criteria Object
     *
     * @param  refNView NView of the form and qry SelectQuery Object
     * @param  criteria  tree for select query
     * @return  returns the DelugeCriteria Object from the criteria  
     */
    public Criteria getCriteria(NView refNView,CommonTree criteriaTree,Query qry,CriteriaUtil.CriteriaContext criteriaContext){
        // The top-level call always starts as a left expression.
        return getCriteria(refNView,criteriaTree,qry,Boolean.TRUE.booleanValue(),criteriaContext);
    }
    
	private Criteria getCriteria(NView refNView,CommonTree criteriaTree,Query qry,boolean isLeftExpr,CriteriaUtil.CriteriaContext criteriaContext)
    {
		// This overload fixes the fifth argument to false and always passes it.
		Criteria cri = getCriteria(refNView,criteriaTree,qry,isLeftExpr,Boolean.FALSE.booleanValue(),criteriaContext); //No I18N
        // The count is logged when above 2 and then reset to 0, so the next criteria built on this
        // instance starts from zero.
        if(countofMultiSelect>2){
            LOGGER.log(Level.SEVERE,"multiSelect fields inside the criteria > 2 total = {0}",new Object[]{countofMultiSelect});
        }
        countofMultiSelect =0;
        return cri;
    }
}
