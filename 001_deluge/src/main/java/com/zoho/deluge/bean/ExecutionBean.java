/*
 * Declares one contract with five entry points, each taking an ExecutionReferencer and a code
 * string and returning a Resultant, with any failure passed to the caller as a checked Exception.
 */
package com.zoho.deluge.bean;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.workengine.parser.symbolTable.NView;

import java.util.List;
import java.util.Map;

public interface ExecutionBean
{
  Resultant execute ( ExecutionReferencer reference, String code ) throws Exception;
  /**
   * Receives both code and newCode plus a positional parameter list; the declaration leaves how
   * the two strings relate to each implementer.
   */
  Resultant executeFunction (ExecutionReferencer reference, String code , String newCode , List<Object> params) throws Exception;
  Resultant executeWorkflowPage (ExecutionReferencer reference, String code ) throws Exception;
  Resultant executeCustomScript (ExecutionReferencer reference, String code ) throws Exception;
  /**
   * The only entry point that also receives query context: a base NView, a raw columns list, a
   * SelectQuery and a Long-to-Long map.
   */
  Resultant executeLookupCriteria (ExecutionReferencer reference, String code , NView baseNview , List columns , SelectQuery qryObj , Map<Long, Long> fieldsMap) throws Exception;
}
