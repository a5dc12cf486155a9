/*
 * Runs a loop body once per element taken from either an iterator or an external value object,
 * then runs the inherited block logic once the loop ends. The source is chosen by the parent
 * object: an ExternalValueObject advances itself, and otherwise the iterator supplies elements,
 * which are wrapped as per-record value objects when isEntity is set. execute and executeUsingExpr
 * differ only in the update step and the superclass method they call. ContinueException moves on
 * to the next element and BreakException leaves the loop.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Base for looping statements.
 * Provides common logic for iterating with value interfaces.
 */
public class LoopingStatement extends BlockStatement  {
   private static Logger logger=Logger.getLogger(LoopingStatement.class.getName());
   /**
    * Holds whatever was last passed to setValue, and stays null until then.
    */
   private Object value = null;

    protected LoopingStatement(){}
   public LoopingStatement(CommonTree statementTree){
       super(statementTree);
   }
   public LoopingStatement(CommonTree statementTree,String variableName){
       super(statementTree,variableName);
   }

   public LoopingStatement(String variableName,int lineNo){
       super(variableName,lineNo);
   }

   /**
    * The current element, pushed by a CollectionHolder whose parent this loop is.
    */
   public void setValue(Object value){
       this.value = value;
   }

/**
     * Checks whether the provided iterator or value object has more elements.
     */
    protected boolean hasElements(Iterator collection,ValueInterface parentObj)
     {
        // An external value object takes priority over the iterator. If its hasNext throws, the
        // error is logged and the loop ends instead of the exception propagating.
        if(parentObj instanceof ExternalValueObject)
        {
           try
           {
              return parentObj.hasNext();
           }
           catch(Exception ex)
           {
              logger.log(Level.SEVERE,"Error during hasNext",ex);
              return false;
           }
        }
        else if(collection!=null)
        {
            return collection.hasNext();
        }
        // A non-external parent with a null iterator gives an empty loop.
        return false;
    }

    /**
     * Returns the next element from the active collection.
     */
    protected Object getNextElement(ExecutionReferencer referencer,Iterator collection,ValueInterface parentObj,boolean isEntity)
    {
        if(parentObj instanceof ExternalValueObject)
        {
             // External objects step forward internally, so no element is returned here.
             parentObj.updatetoNextElement();
             return null;
        }
        if(isEntity)
        {
            // In entity mode the iterator must yield Long primary keys; any other type fails this
            // cast.
            Long pk=(Long)collection.next();
            ValueInterface valObj=LocalValueObject.getInstance(parentObj.getReferenceForm());
            // Each pass exposes exactly one record: key 42, for example, gives a value object for
            // the parent's form with keys [42].
            List<Long> pks=new ArrayList<>();
            pks.add(pk);
            valObj.setPKs(pks);
            valObj.setNViewComponent(parentObj.getNViewComponent());
            valObj.setIsCurrentEntity(parentObj.isCurrentEntity());
            // For a multi-select component, the per-record object is marked as not being a
            // collection.
            if(valObj.getNViewComponent()!=null && valObj.getNViewComponent().isMultiSelectComponent()){
               valObj.setCollection(false);
            }
            // Lookup field values are fetched separately for every record.
            List<Object> lookupValues = referencer.getExprEvaluator().getLookupFieldValues(valObj);
            valObj.setLookupFieldValues(lookupValues);
            return valObj;
        }
        // Outside entity mode, the iterator's element is passed on unchanged.
        return collection.next();
    }
  public void execute(ExecutionReferencer referencer,Iterator collection,ValueInterface parentObj,boolean isEntity)
	  {
         while(hasElements(collection,parentObj))
         {
			try
			{
			   // A ContinueException from any of these three steps skips the rest of this pass.
			   Object val=getNextElement(referencer,collection,parentObj,isEntity);	
			   updateValue(val,referencer);
			   processTransaction(referencer);
			}
			catch(ContinueException e)
			{
			    continue;
			}
			catch(BreakException e)
			{
			   break;
			}
	     }
         // This runs after the loop, whether it ended by running out of elements or by break.
         super.execute(referencer);
	  }
      /**
       * Same loop as execute, but it uses the expression-based update and superclass call.
       */
      public void executeUsingExpr(ExecutionReferencer referencer,Iterator collection,ValueInterface parentObj,boolean isEntity)
	  {
         while(hasElements(collection,parentObj))
         {
			try
			{
			   Object val=getNextElement(referencer,collection,parentObj,isEntity);
			   updateValueUsingExpr(val,referencer);
			   processTransaction(referencer);
			}
			catch(ContinueException e)
			{
			    continue;
			}
			catch(BreakException e)
			{
			   break;
			}
	     }
         super.executeUsingExpr(referencer);
	  }



}
