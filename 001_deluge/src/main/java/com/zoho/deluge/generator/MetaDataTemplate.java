/*
 * Base for classes that render references to forms, components, views, reports, functions,
 * connections, special variables and blueprint stages and transitions as template strings, all
 * backed by one DelugeReferencer. Its only concrete logic, getValueForId, records each id used
 * under its base in the workflow symbol table. It then returns the id in the database format
 * produced by the referencer's external helper. Subclasses reach the workflow symbol table, the
 * current NView and the symbol table through the protected getters.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MetaDataTemplate { 

	/**
	 * Every concrete method and getter dereferences this, so the constructor needs a non-null
	 * referencer.
	 */
	DelugeReferencer reference = null;
	
	/**
	 * Package-private, so only subclasses in this package can call it.
	 */
	MetaDataTemplate(DelugeReferencer reference){
		this.reference = reference;
	}
	
	
	/**
	 * Adds id under base only when it is not already listed, so each id is kept once. For example,
	 * ids 5, then 5, then 7 under one base leave [5, 7]. The list is handed back through
	 * setUsedIds even when nothing was added.
	 */
	public String getValueForId(String base,Long id){	  
        HashMap<String, List<Long>> usedIdMap = getWfSymbolTable().getUsedIds();
        if(usedIdMap.containsKey(base)){
            List<Long> idList = usedIdMap.get(base);
            if(!idList.contains(id)){
            	idList.add(id);
            }
            getWfSymbolTable().setUsedIds(base, idList);
        }
        else{
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            getWfSymbolTable().setUsedIds(base, ids);
        }
        return reference.getExternal().getIDStringInDBFormat(id,base);
	}
	public abstract String getFormCompTemplateStr(String appLinkName, Boolean isDBFormat);
	
	public abstract String getFormCompTemplateStr(String appLinkName) ;
	
	public abstract String getFormCompTemplateStr(NView nView, String compLinkName);
	
	public abstract String getFormCompTemplateStr(NViewComponent nViewComp);
	
	public abstract String getFormTemplateStr(NView nView);

	public abstract String getViewTemplateStr(String appLinkName);
	
	public abstract String getReportTemplateStr(String linkName);
	
	public abstract String getTemplateStr(String appLinkName, NView Form);
	public abstract String getFunctionStr(Long functionID) throws Exception ;
	
	public abstract String getIntegrationFunctionStr(String functionName) ;
	
	public abstract String getInvokeActionString(String fileName, Long pageId) ;
	
	public abstract String getConnectionTemplateStr(Long connId);
	
	public abstract String getSpecialVariableTemplateStr(SpecialVariable specialVariable);
	
	public abstract String getVariableStr(String variableName);
	
	public abstract String getBlueprintWfTemplateStr(String appLinkName,String fieldName) throws Exception;
	
	public abstract String getStageTemplateStr(String appLinkName,String fieldName,String stageName) throws Exception;
	
	public abstract String getTransitionTemplateStr(String appLinkName,String fieldName,String transitionName) throws Exception;
	
	
	protected WorkFlowSymbolTable getWfSymbolTable(){
		return reference.getWfSymTable();
	}
	
	protected NView getNView(){
		return reference.getNView();
	}
	
	protected SymbolTable getSymbolTable(){
		return reference.getSymbolTable();
	}
	
 	 

}
