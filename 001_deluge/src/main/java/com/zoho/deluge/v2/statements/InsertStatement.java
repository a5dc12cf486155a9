/*
 * Inserts one record into a form from a map of component ids to values, turning parse-tree values
 * into computed values before the datasource call. A value that is a tree is evaluated and stored
 * back under its key; a value that is a map has each of its entries evaluated into a new map.
 * Other values pass through unchanged. The passed-in map is changed in place. Failures are filed
 * as error 109, with duplicate-key SQL messages mapped to a more specific detail key.
 */
package com.zoho.deluge.v2.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.statements.StatementImpl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class InsertStatement extends StatementImpl {
	private Long formID	= null;
	
	private HashMap<Long,Object> formComps = null;
	private static final Logger LOGGER     = Logger.getLogger(InsertStatement.class.getName());
	
	public InsertStatement(CommonTree statementTree, Long formID, HashMap<Long,Object> formComps,String variableName) {
		super(statementTree,variableName);
		
		this.formID		= formID;
		this.formComps	= formComps;
	}

	@Override
	public void execute() {		
		try {
			Iterator<Map.Entry<Long, Object>> formCompsItr = formComps.entrySet().iterator();
			while(formCompsItr.hasNext()){
				Map.Entry<Long, Object> entry = formCompsItr.next();
				// Every value in a nested map is cast to a tree, so a nested non-tree value fails
				// the cast and lands in the generic catch.
				if(entry.getValue() instanceof HashMap){
					HashMap<Long,Object> newVal = new HashMap();
					HashMap<Long,Object> hashval = (HashMap<Long, Object>) entry.getValue();
					for(Long key : hashval.keySet()){
						newVal.put(key, getReference().getExprEvaluator().evaluateExpression((CommonTree)hashval.get(key)));
					}
					entry.setValue(newVal);
				}else if(entry.getValue() instanceof CommonTree)
					formComps.put(entry.getKey(), getReference().getExprEvaluator().evaluateExpression((CommonTree) entry.getValue()));
			}

            getReference().getDatasource().insertRecords(formID, formComps);
		}
		catch (SQLException e) {
			LOGGER.log(Level.SEVERE,"sqlException while insert using cpa",e);	
            String message = e.getMessage();

            String duplicateKey = "duplicateEntry"; //No I18n
            // Example: "Duplicate entry 'x' for key 'ab_cd_123'" drops its last four characters
            // "123'", cuts at the last underscore and re-adds the quote, giving "Duplicate entry
            // 'x' for key 'ab_cd'" as the detail key.
            if(message.startsWith("Duplicate")&& message.endsWith("'")){
                if(message.contains("rel_")) {
                    duplicateKey = "updateDuplicateEntry"; //No I18n
                }else if(message.substring(0,message.length()-4).contains("_")) {
                    message = message.substring(0,message.length()-4);
                    message = message.substring(0,message.lastIndexOf("_"));
                    duplicateKey = message+"'";
                }
            }
			ExecutionException ex=ExecutionException.getInstance(109,"insertStatementErrorCause","insertStatementErrorDet",statementTree.getLine()); //No I18N
            ExecutionException dupEx=ExecutionException.getInstance(109,"insertStatementErrorCause",duplicateKey,statementTree.getLine()); //No I18N
            // The generic insert error is attached as the root of the more specific one that is
            // filed.
            dupEx.setRootExcep(ex);
            fileError(dupEx);
		}
		catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE,"QueryConstructionException while insert using cpa",e);
			fileError(ExecutionException.getInstance(109,"insertStatementErrorCause","insertStatementErrorDet",statementTree.getLine()));
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"exception while insert using cpa",ex);
			ExecutionException exex=ExecutionException.getInstance(109,"insertStatementErrorCause","insertStatementErrorDet",statementTree.getLine()); //No I18N
			// An execution error raised during evaluation is filed itself, keeping its own code
			// and message, with the generic error as its root.
			if(ex instanceof ExecutionException){
				ExecutionException eex = (ExecutionException) ex;
				if(eex.getLine() == -1){ //in some cases, execution exception with exception id will have default line value so resetting the default value with actual line number
					eex.setLine(statementTree.getLine());
				}
                eex.setRootExcep(exex);
				fileError(eex);
			}else {
				fileError(exex);
			}

		}

		LOGGER.log(Level.SEVERE,"::::deluge cpa insert task completed::::");
		// Reached after success and after every catch.
		updateQueryAsFired();
		super.execute();
	}
}
