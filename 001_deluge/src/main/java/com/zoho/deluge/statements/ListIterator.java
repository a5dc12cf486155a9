/*
 * Runs a for-each loop over the value of the loop expression, choosing an iterator by that value's
 * runtime type. execute reads the expression from the parse tree, and executeUsingExpr evaluates
 * the stored DelugeExpression in a fresh context. Both apply the same type checks and pass the
 * iterator, an optional parent record object and an entity flag to LoopingStatement's execute.
 * Lists, TSCollections, maps and other iterables yield elements; local record objects yield
 * primary keys, and external ones a cloned record's iterator. Strings are cast to a list only when
 * isDRESpecific holds, and other types are filed as mismatch errors.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.exceptions.messages.FileException;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ListIterator extends LoopingStatement {
	private static final Logger LOGGER = Logger.getLogger(ListIterator.class.getName());
    private DelugeExpression expression; //Used for iteration over value arrays with expressions

    protected ListIterator() {
    }

    public ListIterator(CommonTree commonTree, String variableName) {
        super(commonTree, variableName);
    }

   	public ListIterator(DelugeExpression delugeExpression, String variableName, int lineNo)
    {
    	super(variableName, lineNo);
        this.expression = delugeExpression;
    }

    @Override
    public void execute(ExecutionReferencer referencer) {
        // These three values go to the loop. collection stays null when the value is null or an
        // error is filed, and parentObj and isEntity are set only for record objects.
        Iterator collection = null;
        ValueInterface parentObj = null;
        boolean isEntity = false;
        // The iterated expression is the second child of the statement's first child node; its
        // line is used in the type errors below.
        CommonTree expressionTree = (CommonTree) statementTree.getChild(0).getChild(1);
        {
            Object val = evalExpression(expressionTree, referencer);

            if(val != null)
            {
                // List is tested before Iterable because a List is also Iterable and needs the
                // entity and copy handling here.
                if (val instanceof List) {
                    // Only the first element decides. A list starting with an Entity marks the
                    // loop variable's value object as the current entity and is iterated in place,
                    // so an empty list always takes the copy path.
                    if (!((List) val).isEmpty() && ((List) val).get(0) instanceof Entity) {
                        referencer.getWfResult().getValueObject(getVariableName()).setIsCurrentEntity(true);
                        collection = ((List) val).iterator();
                    } else {
                        // Other lists are copied first, so the loop walks a snapshot. If the body
                        // appends to an original list of two items, the loop still runs twice, and
                        // iterating the copy raises no ConcurrentModificationException.
                        List newList = new ArrayList();
                        newList.addAll(((List) val));
                        collection = newList.iterator();
                    }
                } else if (val instanceof TSCollection) {
                    // A TSCollection with no inner object loops zero times; otherwise the List
                    // held by values() is iterated.
                    if (((TSCollection) val).getObj() == null)
                        collection = new ArrayList().iterator();
                    else
                        collection = ((List) ((TSCollection) val).values().collObj).iterator();
                } else if (val instanceof Map) {
                    // Maps yield their values, not their keys: for {a:1, b:2} the loop variable
                    // takes 1 and 2.
                    collection = ((Map) val).values().iterator();
                } else if (val instanceof Iterable) {
                    try {
                        // A FileException thrown while creating the iterator is given the
                        // expression's line and refiled as internalExcep with its message.
                        collection = ((Iterable) val).iterator();
                    }catch (FileException e) {
                        e.setLineNumber(expressionTree.getLine());
                        ExecutionException ex = ExecutionException.getInstance(100, "internalExcep", "internalExcep", new String[]{e.getMessage()}, expressionTree.getLine());
                        fileError(ex, referencer);
                    }
                } else if (val instanceof LocalValueObject) {

                    try {
                        ValueInterface valObj = (ValueInterface) val;

                        List pks = new ArrayList<>();
                        NViewComponent nviewComp = valObj.getNViewComponent();
                        // Lookup values are used only when they are present and the view component
                        // is absent or not a subform. Each value is mapped to its key through
                        // getValuesVsPks, so a value missing from that map adds a null key, and
                        // repeated values repeat their key.
                        if (valObj.getLookupFieldValues() != null && (nviewComp == null || !nviewComp.isSubForm())) {
                            for(Object value : valObj.getLookupFieldValues()){
                                pks.add(valObj.getValuesVsPks().get(value));
                            }
                            try{
                                // The size checks only log, adding one line per threshold passed.
                                // For example, 30000 keys log 30000 and then 6 and 6, since the
                                // last two print size/5000. The surrounding catch keeps a logging
                                // failure from stopping the loop.
                                if(pks != null && !pks.isEmpty())
                                {
                                   int size = pks.size();
                                   if(size>5000)
                                    LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
                                   if(size>10000)
									LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
									if(size>25000)
									LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
                                }
                            }
                            catch(Exception z){
                                    LOGGER.log(Level.SEVERE, "Exception occured ::");
                            }
                        } else {
                            // Otherwise the record object's own key list is used. If that list is
                            // null, pks.iterator() below throws, and the generic catch files fetch
                            // error 111.
                            pks = valObj.getPKs();
                            try{
                                if(pks != null && !pks.isEmpty())
                                {
                                   int size = pks.size();
                                   if(size>5000)
                                    LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
                                   if(size>10000)
                                    LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
                                   if(size>25000)
                                    LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
                                }
                            }
                            catch(Exception z){
                                    LOGGER.log(Level.SEVERE, "Exception occured ::");
                            }
                        }

                        collection = pks.iterator();
                        // parentObj and isEntity are set only after the key iterator exists, so a
                        // failure above leaves them null and false.
                        parentObj = valObj;
                        isEntity = true;

                    } catch (ExecutionException ex) {
                        // An ExecutionException is wrapped as fetch error 111 with the original
                        // kept as root cause. Any other exception is logged and filed as the same
                        // error without a root cause.
                        ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
                        ex1.setRootExcep(ex);
                        fileError(ex1, referencer);
                    }
                    catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, ":::Exception in list iterator statement:::", ex);
                        ExecutionException excep = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
                        fileError(excep,referencer);
                    }
                } else if (val instanceof ExternalValueObject) {

                    try {
                        ValueInterface valObj = (ValueInterface) val;
                        valObj.getNViewComponent();
                        // A clone of the external record object is stored as the loop variable in
                        // the workflow result. The clone's iterator drives the loop, so the loop
                        // works on the clone rather than on the evaluated value.
                        ValueInterface recHolder = valObj.returnClone();
                        getWFResult(referencer).addVariable(getVariableName(), recHolder);
                        collection = recHolder.getIterator();
                        parentObj = recHolder;
                        isEntity = true;
                    } catch (ExecutionException ex) {
                        ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
                        ex1.setRootExcep(ex);
                        fileError(ex1, referencer);
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.SEVERE, ":::Exception in list iterator1:::" , e);
                        ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
                        fileError(ex1,referencer);
                    }
                }
                else if(ClientServiceFactory.getInstance().isDRESpecific() && val instanceof String){
                	try{
                	List values = (List) DataTypes.typeCast(val,
                            DataTypes.DelugeType.LIST, null, null, null, true,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,true);
                	collection = values.iterator();
                    }catch (Exception ex) {
                            ExecutionException excep = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch", new String[]{
                                    List.class.getSimpleName(), val.getClass().getSimpleName().toString()
                            }, expressionTree.getLine());
                            fileError(excep,referencer);
                    }
                }	
                else
                {
                        // Any other type, including a String when isDRESpecific is false, is filed
                        // as a mismatch between List and the value's simple class name.
                        ExecutionException ex = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch", new String[]{
                            List.class.getSimpleName(), val.getClass().getSimpleName().toString()
                        }, expressionTree.getLine());
                        fileError(ex,referencer);
            	}
            }
        }

        // A null value reaches this call with a null iterator and no error filed.
        super.execute(referencer, collection, parentObj, isEntity);
    }

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
    	// Mirrors execute, but the value comes from the stored DelugeExpression evaluated in a new
    	// expression-level context, and every error reports expression.getLine().
    	Iterator collection = null;
        ValueInterface parentObj = null;
        boolean isEntity = false;
        ExecutionContext executionContext = new ExecutionContext(referencer,new ExpressionLevelContext());
        Object val = evalExpression(expression, executionContext);

        if(val != null)
        {
            // Same order of type checks as execute; List has to stay ahead of Iterable for the
            // entity check and the snapshot copy to apply.
            if (val instanceof List) {
                if (!((List) val).isEmpty() && ((List) val).get(0) instanceof Entity) {
                    referencer.getWfResult().getValueObject(getVariableName()).setIsCurrentEntity(true);
                    collection = ((List) val).iterator();
                } else {
                    List newList = new ArrayList();
                    newList.addAll(((List) val));
                    collection = newList.iterator();
                }
            } else if (val instanceof TSCollection) {
                if (((TSCollection) val).getObj() == null)
                    collection = new ArrayList().iterator();
                else
                    collection = ((List) ((TSCollection) val).values().collObj).iterator();
            } else if (val instanceof Map) {
                collection = ((Map) val).values().iterator();
            } else if (val instanceof Iterable) {
                try {
                    collection = ((Iterable) val).iterator();
                }catch (FileException e) {
                    e.setLineNumber(expression.getLine());
                    ExecutionException ex = ExecutionException.getInstance(100, "internalExcep", "internalExcep", new String[]{e.getMessage()}, expression.getLine());
                    fileError(ex, referencer);
                }
            } else if (val instanceof LocalValueObject) {

                try {
                    ValueInterface valObj = (ValueInterface) val;

                    List pks = new ArrayList<>();
                    NViewComponent nviewComp = valObj.getNViewComponent();
                    // Same key selection as execute: lookup values are mapped to keys unless the
                    // view component is a subform, and otherwise getPKs is used.
                    if (valObj.getLookupFieldValues() != null && (nviewComp == null || !nviewComp.isSubForm())) {
                        for(Object value : valObj.getLookupFieldValues()){
                            pks.add(valObj.getValuesVsPks().get(value));
                        }
                        try{
                            if(pks != null && !pks.isEmpty())
                            {
                               int size = pks.size();
                               if(size>5000)
                                LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
                               if(size>10000)
								LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
								if(size>25000)
								LOGGER.log(Level.SEVERE, "listrecorditrlkp pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
                            }
                        }
                        catch(Exception z){
                                LOGGER.log(Level.SEVERE, "Exception occured ::");
                        }
                    } else {
                        pks = valObj.getPKs();
                        try{
                            if(pks != null && !pks.isEmpty())
                            {
                               int size = pks.size();
                               if(size>5000)
                                LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
                               if(size>10000)
                                LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
                               if(size>25000)
                                LOGGER.log(Level.SEVERE, "listrecorditr pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
                            }
                        }
                        catch(Exception z){
                                LOGGER.log(Level.SEVERE, "Exception occured ::");
                        }
                    }

                    // As in execute, a null key list makes this call throw, and the failure is
                    // filed as fetch error 111.
                    collection = pks.iterator();
                    parentObj = valObj;
                    isEntity = true;

                } catch (ExecutionException ex) {
                    ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", expression.getLine());
                    ex1.setRootExcep(ex);
                    fileError(ex1, referencer);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ":::Exception in list iterator statement:::", ex);
                    ExecutionException excep = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", expression.getLine());
                    fileError(excep,referencer);
                }
            } else if (val instanceof ExternalValueObject) {

                try {
                    ValueInterface valObj = (ValueInterface) val;
                    valObj.getNViewComponent();
                    // The clone replaces the loop variable before iteration starts, exactly as in
                    // execute.
                    ValueInterface recHolder = valObj.returnClone();
                    getWFResult(referencer).addVariable(getVariableName(), recHolder);
                    collection = recHolder.getIterator();
                    parentObj = recHolder;
                    isEntity = true;
                } catch (ExecutionException ex) {
                    ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", expression.getLine());
                    ex1.setRootExcep(ex);
                    fileError(ex1, referencer);
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, ":::Exception in list iterator1:::" , e);
                    ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", expression.getLine());
                    fileError(ex1,referencer);
                }
            }
            else if(ClientServiceFactory.getInstance().isDRESpecific() && val instanceof String){
            	try{
            	List values = (List) DataTypes.typeCast(val,
                        DataTypes.DelugeType.LIST, null, null, null, true,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,true);
            	collection = values.iterator();
                }catch (Exception ex) {
                        ExecutionException excep = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch", new String[]{
                                List.class.getSimpleName(), val.getClass().getSimpleName().toString()
                        }, expression.getLine());
                        fileError(excep,referencer);
                }
            }
            else
	        {
                    ExecutionException ex = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch", new String[]{
                        List.class.getSimpleName(), val.getClass().getSimpleName().toString()
                    }, expression.getLine());
                    fileError(ex,referencer);
        	}
        }

        // A null value or a filed error leaves collection null when it is handed to the loop.
        super.executeUsingExpr(referencer, collection, parentObj, isEntity);
    }
    
}
