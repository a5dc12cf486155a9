package com.zoho.deluge.bean;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.List;

import org.antlr.runtime.RecognitionException;
import org.json.JSONException;

/**
 * Entry points that run code for a given ExecutionReferencer. Each variant selects a different
 * Executor run mode and returns its Resultant. Parse, database and query failures surface as
 * checked exceptions.
 */
public interface ExecutionBean
{
  Resultant execute ( ExecutionReferencer reference, String code ) throws RecognitionException, SQLException, QueryConstructionException;
  Resultant executeFunction (ExecutionReferencer reference, String code , List<Object> params) throws RecognitionException, SQLException, QueryConstructionException;
  Resultant executeWorkflowPage (ExecutionReferencer reference, String code , List<Object> params) throws RecognitionException, SQLException, QueryConstructionException;
  Resultant executeCustomScript (ExecutionReferencer reference, String code ) throws RecognitionException, SQLException, QueryConstructionException;
  Resultant executeLookupCriteria (ExecutionReferencer reference, String code , NView baseNview , List exprParams) throws RecognitionException, SQLException, QueryConstructionException, JSONException;
}
