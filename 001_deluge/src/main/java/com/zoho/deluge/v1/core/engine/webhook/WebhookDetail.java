/*
 * Contract for one kind of webhook task as WebhookEngine dispatches it.
 * validateWebhookAndGetReturnTypes checks the argument types and returns the result types,
 * getWebhookTaskDetails extracts the literal settings, and execute makes the call at run time.
 */
package com.zoho.deluge.v1.core.engine.webhook;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;

import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;

public interface WebhookDetail {

    public String[] validateWebhookAndGetReturnTypes(Map<Integer,List<String>> args, ConnectionInterface connectionInterface,
                                     DatatypeFactory datatypeFactory,CommonTree tree) throws Exception;

    public Object execute(String url,String type,Object header,Object params,String bodyType,Object body,String respType,
                          String connectionLinkname,ExecutionReferencer referencer) throws Exception;

    public Map<String,String> getWebhookTaskDetails(CommonTree task);
}
