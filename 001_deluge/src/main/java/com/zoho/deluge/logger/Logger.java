/*
 * Defines the logging contract: build, write and merge debug loggers, build and write webhook
 * loggers, and record a send-mail entry for a line.
 */
package com.zoho.deluge.logger;

import java.util.List;

/** The base interface that contains all the functionalities of a Logger.
 */

public interface Logger {

    public List<DebugLogger> getDebugLoggersList();

    /**
     * BasicLogger builds the instance from message and type only; AdvancedLogger returns null.
     */
    public DebugLogger getDebugLoggerInstance(Object message, int type, Object originalValue, int line);

    public void writeDebugLogger(DebugLogger debugLogger);

    public void mergeDebugLoggers(List<DebugLogger> debugLoggers);

    public WebhookLogger getWebhookLoggerInstance(Category category, String funcName, Integer line, String serviceName);

    public void writeWebhookLogger(WebhookLogger webhookLogger);

    public void createAndWriteSendMailLogger(int line);

}
