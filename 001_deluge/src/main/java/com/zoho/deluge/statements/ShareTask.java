/*
 * Carries out a share statement, passing the isShare flag unchanged to the external service. It
 * works out the component type and id, then evaluates the target expression into a list of
 * recipients. It records the request on the resultant and calls the external share service.
 * execute reads its parts from the syntax tree, and executeUsingExpr reads them from a
 * ShareTaskInfo. A null target, including an empty lookup value, becomes error 107. Any other
 * non-execution exception is logged and wrapped into error 107 at this statement's line.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * 
 * Represents the share Statement block
 */
public class ShareTask extends StatementImpl {
	
    /**
     * Prebuilt parts for the expression-based mode; compId is used only when shareType is not
     * "application".
     */
    public static class ShareTaskInfo{
    	
    	
        private String shareType;   //Application,Section,Form,Report
        
        private Long compId;
        
        private DelugeExpression shareToExpr;
     
        
        
    	public ShareTaskInfo(String shareType, Long compId, DelugeExpression shareToExpr) {
			super();
			this.shareType = shareType;
			this.compId = compId;
			this.shareToExpr = shareToExpr;
		}
    	public String getShareType() {
    		return shareType;
    	}
    	public Long getCompId() {
    		return compId;
    	}
    	public DelugeExpression getShareToExpr() {
    		return shareToExpr;
    	}
    	
    	
    }
	private static final Logger LOGGER = Logger.getLogger(ShareTask.class.getName());
	/**
	 * Set only by the constructors; it is stored in the share table and passed to
	 * executeShareTask.
	 */
	boolean isShare=false;
	private ShareTaskInfo shareTaskInfo;
	
	/**
	 * Constructor for the class ShareTask to initializes the instance variable
	 * 
	 */
	protected ShareTask() {
	}

	/**
	 * shareTaskInfo stays null here, so this instance can only run through execute.
	 */
	public ShareTask(CommonTree statementTree,boolean isShare) {
		super(statementTree);
		this.isShare=isShare;
	}
	
	public ShareTask(DelugeExpression expr, int lineNo,ShareTaskInfo shareTaskInfo, boolean isShare) {
		super(expr, lineNo);
		this.isShare = isShare;
		this.shareTaskInfo = shareTaskInfo;
	}
	
	/**
	 * Function to executeStatement the share statement block.
	 * 
	 */
	@Override
	public void execute(ExecutionReferencer referencer) {
		// The first child's text is the share type; its first child is the target expression or,
		// when there are two or more children, the component id.
		CommonTree shareTaskTree = (CommonTree)statementTree.getChild(0);
		Hashtable shareObjectTable = new Hashtable();
 		try {
			String shareType= shareTaskTree.getText();
			CommonTree expressionTree = (CommonTree)shareTaskTree.getChild(0);
			// The application id is the default and is replaced only in the branch below.
			Long compID = referencer.getSymbolTable().getAppID();
			// E.g. a form share with two children takes the id from the first and the target from
			// the second. A non-numeric id fails in Long.valueOf and files error 107.
			if(!shareType.equals("application") && shareTaskTree.getChildCount()>1){
				compID = Long.valueOf(expressionTree.getText());
				expressionTree=(CommonTree)shareTaskTree.getChild(1);
			}
			List shareTos = new ArrayList();
			Object shareTo = evalExpression(expressionTree, referencer);
			// A null target files error 107 and skips everything else in the try block.
			if(shareTo == null){
				fileError(ExecutionException.getInstance(
					 107,
					 "shareTaskErrorCause", "shareTaskErrorDet", statementTree.getLine()), referencer);
			}else{
			if(shareTo instanceof LocalValueObject){
				ValueInterface value = (ValueInterface) shareTo;
				// For a lookup value, a single-select non-collection field yields the first lookup
				// value; otherwise the whole lookup list is used, and a null result raises error
				// 107.
				if(value.getNViewComponent()!=null && value.getNViewComponent().isLookup()){
					shareTo = (value.getLookupFieldValues()!=null && (value.getNViewComponent().isSingleSelectComponent() && !value.isCollection()))?value.getLookupFieldValues().get(0):value.getLookupFieldValues();
					if(shareTo == null){
						throw ExecutionException.getInstance(
							 107,
							 "shareTaskErrorCause", "shareTaskErrorDet", statementTree.getLine());
					}
				}
			}
			if(DataTypes.isString(shareTo)){
				// Example: "a,b" becomes ["a","b"]; parts are not trimmed, so "a, b" gives "a" and
				// " b", and a string without a comma is added whole.
				if(((String)shareTo).contains(",")){
					shareTos.addAll(Arrays.asList(((String)shareTo).split(",")));
				}else{
					shareTos.add((String)shareTo);
				}
			}else{
				// Any non-string target must be a List; otherwise the cast fails and files error
				// 107.
				shareTos.addAll((List)shareTo);
			}
			
			int compTypeInt=getCompTypeInt(shareType);
			
			// The table keeps the target as evaluated, before splitting, while executeShareTask
			// gets the split list.
			shareObjectTable.put("shareTo",shareTo);
			shareObjectTable.put("isShare",isShare);
			shareObjectTable.put("shareType",shareType);
			shareObjectTable.put("CompId",compID);
			// The share is recorded on the resultant before the external call, so it stays
			// recorded even if that call throws.
			referencer.getResultant().addsharetask(shareObjectTable);
			referencer.getExternal().executeShareTask(compTypeInt, compID, shareTos, isShare);
		}
		} catch(ExecutionException ex) {
			// Tagged with this statement's line and filed; filing throws, so super.execute does
			// not run.
			ex.setLine(getLine());
	        referencer.getResultant().fileError(ex);
	    } 
		 catch (Exception e) {
				// Only the exception's message is logged; the exception itself goes into the filed
				// error 107.
				LOGGER.log(Level.SEVERE, "Exception ::: {0}", new Object[]{e.getMessage()});
				fileError(ExecutionException.getInstance(107, "shareTaskErrorCause", "shareTaskErrorDet", getLine(), e), referencer);
			}
		super.execute(referencer);
	}
	
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		ExecutionContext context = new ExecutionContext(referencer, new ExpressionLevelContext());
		Hashtable shareObjectTable = new Hashtable();
 		try {
			String shareType= shareTaskInfo.getShareType();
			Long compID = referencer.getSymbolTable().getAppID();
			// Unlike the tree path, which needs more than one child, any non-application type
			// takes the id from shareTaskInfo, which may be null.
			if(!shareType.equals("application")){
				compID = shareTaskInfo.getCompId();
			}
			List shareTos = new ArrayList();
			// The target is evaluated directly on the expression with the fresh context, not
			// through the evalExpression helper.
			Object shareTo = shareTaskInfo.getShareToExpr().evaluate(context);
			if(shareTo == null){
				fileError(ExecutionException.getInstance(
					 107,
					 "shareTaskErrorCause", "shareTaskErrorDet", getLineUsingExpr()), referencer);
			}else{
			if(shareTo instanceof LocalValueObject){
				ValueInterface value = (ValueInterface) shareTo;
				if(value.getNViewComponent()!=null && value.getNViewComponent().isLookup()){
					shareTo = (value.getLookupFieldValues()!=null && (value.getNViewComponent().isSingleSelectComponent() && !value.isCollection()))?value.getLookupFieldValues().get(0):value.getLookupFieldValues();
					if(shareTo == null){
						throw ExecutionException.getInstance(
							 107,
							 "shareTaskErrorCause", "shareTaskErrorDet", getLineUsingExpr());
					}
				}
			}
			if(DataTypes.isString(shareTo)){
				if(((String)shareTo).contains(",")){
					shareTos.addAll(Arrays.asList(((String)shareTo).split(",")));
				}else{
					shareTos.add((String)shareTo);
				}
			}else{
				shareTos.addAll((List)shareTo);
			}
			
			int compTypeInt=getCompTypeInt(shareType);
			
			shareObjectTable.put("shareTo",shareTo);
			shareObjectTable.put("isShare",isShare);
			shareObjectTable.put("shareType",shareType);
			shareObjectTable.put("CompId",compID);
			referencer.getResultant().addsharetask(shareObjectTable);
			referencer.getExternal().executeShareTask(compTypeInt, compID, shareTos, isShare);
		}
		} catch(ExecutionException ex) {
			ex.setLine(getLineUsingExpr());
	        referencer.getResultant().fileError(ex);
	    }  catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception ::: {0}", new Object[]{e.getMessage()});
				fileError(ExecutionException.getInstance(107, "shareTaskErrorCause", "shareTaskErrorDet", getLineUsingExpr(), e), referencer);
			}
		super.executeUsingExpr(referencer);
	}
	
	/**
	 * Maps a component type name to its numeric type.
	 * 
	 * @param compType
	 *            component type name
	 */
	private Integer getCompTypeInt(String compType) {
		int compTypeInt;
		switch(compType) {
		case "section":
			compTypeInt = 2;
			break;
		case "form":
			compTypeInt = 3;
			break;
		case "view":
		case "report":	
			compTypeInt = 4;
			break;
		default :
			compTypeInt = 1;
		}
		return compTypeInt;
	}
}
