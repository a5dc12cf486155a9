/*
 * Validates and executes webhook sub tasks by looking up a token type in a static map of
 * WebhookDetail handlers and delegating to the matching handler. The static block registers token
 * type 223 and loads the integration properties config once, when the class is initialized. Each
 * instance passes its connection interface to validation and keeps the task details from each
 * successful validateWebhook call, which getWebhookDetails then returns.
 */
package com.zoho.deluge.v2.core.engine.webhook;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.WebhookDetail;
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
    private static final Map<Integer, WebhookDetail> WEBHOOK_MAPPING;
    /**
     * Static, so every engine instance shares this one mutable map; nothing in this class writes
     * to it.
     */
    public static HashMap<String, InvokeIntegrationMetaDetails> integrationPropertiesMap = new HashMap<String, InvokeIntegrationMetaDetails>();
    private ConnectionInterface connectionInterface;
    private List<Map<String, String>> usedWebhookDetails = new ArrayList<>();

    static {
        WEBHOOK_MAPPING = new HashMap<Integer, WebhookDetail>();
        // token type of the invokeintegration sub task
        WEBHOOK_MAPPING.put(223, new InvokeIntegTaskDetail());
        InvokeIntegrationMeta.loadIntegrationPropertiesConfig();

    }

    public WebhookEngine(ConnectionInterface connectionInterface) {
        this.connectionInterface = connectionInterface;
    }

    public String[] validateWebhook(Integer taskId, Map<Integer, List<String>> argTypes, CommonTree taskTree, DatatypeFactory datatypeFactory) throws Exception {
        // A task id with no registered handler gets null here, so the next line throws
        // NullPointerException.
        WebhookDetail detail = WEBHOOK_MAPPING.get(taskId);
        String[] returntypes = detail.validateWebhookAndGetReturnTypes(argTypes, connectionInterface, datatypeFactory, taskTree);
        Map<String, String> webhookTaskDetail = detail.getWebhookTaskDetails(taskTree);
        // Details are recorded only after validation returns, so a throwing validation records
        // nothing; validating the same task twice adds two entries.
        usedWebhookDetails.add(webhookTaskDetail);
        return returntypes;
    }

    /**
     * Uses the same handler lookup as validation, but records no task details.
     */
    public Object execute(Integer taskId, String urlString, String type, Object headerObj, Object paramsObject, String bodyType, Object body, String respType, String connectionLinkname, ExecutionReferencer referencer) throws Exception {
        WebhookDetail detail = WEBHOOK_MAPPING.get(taskId);
        return detail.execute(urlString, type, headerObj, paramsObject, bodyType, body, respType, connectionLinkname, referencer);
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show up in this engine.
     */
    public List<Map<String, String>> getWebhookDetails() {
      return usedWebhookDetails;
    }
}
