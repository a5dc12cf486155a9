/*
 * Routes webhook tasks by token type to their WebhookDetail handler, both when they are validated
 * and when they are executed. A static table, filled at class load, holds one shared handler per
 * task type, and loading the class also runs the integration and invoke-API property loaders. Each
 * engine instance records, in call order, the details map of every task it validates successfully,
 * and getWebhookDetails returns them.
 */
package com.zoho.deluge.v1.core.engine.webhook;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMeta;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMeta;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class WebhookEngine {

    private static final Logger LOGGER = Logger.getLogger(WebhookEngine.class.getName());

    /**
     * Private and written only in the static block, so task type 226 is the only registered
     * handler, and every engine instance shares it.
     */
    private static final Map<Integer, WebhookDetail> WEBHOOK_MAPPING = new HashMap<Integer,WebhookDetail>();

    public static final HashMap<String, InvokeIntegrationMetaDetails> INTEGRATION_PROPERTIES = new HashMap<String, InvokeIntegrationMetaDetails>();
    public static final HashMap<String, InvokeAPIMetaDetails> INVOKEAPI_PROPERTIES = new HashMap<String, InvokeAPIMetaDetails>();
    public static final HashMap<Long, String> INVOKEAPI_OPERATOR_VS_NAME = new HashMap<Long, String>();

    static{
        WEBHOOK_MAPPING.put(226, new InvokeIntegTaskDetail());
        // The property loaders run once, when the class loads, after the handler has been
        // registered.
        InvokeIntegrationMeta.loadIntegrationPropertiesConfig();
        InvokeAPIMeta.loadIntegrationPropertiesConfig();
    }

    private ConnectionInterface connectionInterface;

    /**
     * Grows by one details map with each successful validateWebhook call and is never cleared by
     * this class.
     */
    private List<Map<String, String>> usedWebhookDetails;

    public WebhookEngine(ConnectionInterface connectionInterface) {
        this.usedWebhookDetails = new ArrayList<Map<String, String>>();
        this.connectionInterface = connectionInterface;
    }

    /**
     * taskId must be a registered type; otherwise the lookup returns null and the call fails with
     * a NullPointerException. Details are recorded only after validation succeeds, so a thrown
     * exception leaves the list unchanged.
     */
    public String[] validateWebhook(Integer taskId, Map<Integer,List<String>> argTypes, CommonTree taskTree, DatatypeFactory datatypeFactory) throws Exception{
        WebhookDetail detail = WEBHOOK_MAPPING.get(taskId);
        String[] returntypes = detail.validateWebhookAndGetReturnTypes(argTypes,connectionInterface,datatypeFactory,taskTree);
        Map<String,String>webhookTaskDetail = detail.getWebhookTaskDetails(taskTree);
        usedWebhookDetails.add(webhookTaskDetail);
        return returntypes;
    }

    public Object execute(Integer taskId, String urlString, String type, Object headerObj, Object paramsObject, String bodyType,
                          Object body, String respType,String connectionLinkname, ExecutionReferencer referencer) throws Exception{
        // Execution records nothing; only validation adds to usedWebhookDetails.
        WebhookDetail detail = WEBHOOK_MAPPING.get(taskId);
       return detail.execute(urlString,type,headerObj,paramsObject,bodyType,body,respType,connectionLinkname,referencer);
    }

    /**
     * Returns the live list rather than a copy, so later validations appear in it and changes made
     * by a caller affect the engine.
     */
    public  List<Map<String, String>> getWebhookDetails(){
        return this.usedWebhookDetails;
    }
}
