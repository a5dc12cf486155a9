/*
 * Implements Logger by collecting debug loggers in memory, in the order they are written or
 * merged. Webhook and send-mail logging do nothing.
 */
package com.zoho.deluge.logger;

import java.util.ArrayList;
import java.util.List;

public class BasicLogger implements Logger {

    private List<DebugLogger> debugLoggers = new ArrayList<>();

    @Override
    public List<DebugLogger> getDebugLoggersList() {
        // Returns the live list, so later writes show up in it and changes made through it affect
        // this logger.
        return this.debugLoggers;
    }

    @Override
    public DebugLogger getDebugLoggerInstance(Object message, int type, Object originalValue, int line) {
        // Only message and type reach the instance; originalValue and line are ignored.
        DebugLogger debugLogger = DebugLogger.getInstance(message, type);
        return debugLogger;
    }

    @Override
    public void writeDebugLogger(DebugLogger debugLogger) {
        this.debugLoggers.add(debugLogger);
    }

    @Override
    public void mergeDebugLoggers(List<DebugLogger> debugLoggers) {
        this.debugLoggers.addAll(debugLoggers);
    }

    @Override
    public WebhookLogger getWebhookLoggerInstance(Category category, String funcName, Integer line, String serviceName) {
        return null;
    }

    @Override
    public void writeWebhookLogger(WebhookLogger webhookLogger) {
        // Do nothing in BasicLogger
    }

    @Override
    public void createAndWriteSendMailLogger(int line) {
       // No action
    }


}
