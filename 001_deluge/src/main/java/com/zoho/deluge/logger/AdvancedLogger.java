/*
 * Implements Logger as a near no-op. The debug logger list is exposed but never filled here, the
 * factory methods return null, and the write, merge and send-mail calls do nothing.
 */
package com.zoho.deluge.logger;

import java.util.ArrayList;
import java.util.List;

public class AdvancedLogger implements Logger {
    private List<DebugLogger> debugLoggers = new ArrayList<>();
    private LoggerStoreQueue<WebhookLogger> webhookLoggers = new LoggerStoreQueue<>(1000);
    private LoggerStoreQueue<SendMailLogger> sendMailLoggers = new LoggerStoreQueue<>(1000);

    @Override
    public List<DebugLogger> getDebugLoggersList() {
        // Returns the field itself, so the list stays empty unless a caller adds to the returned
        // reference.
        return this.debugLoggers;
    }

    @Override
    public DebugLogger getDebugLoggerInstance(Object message, int type, Object originalValue, int line) {
        // Always null here, so callers going through Logger must handle a missing instance.
        return null;
    }

    @Override
    public void writeDebugLogger(DebugLogger debugLogger) {
        return;
    }

    @Override
    public void mergeDebugLoggers(List<DebugLogger> debugLoggers) {
        return;
    }

    @Override
    public WebhookLogger getWebhookLoggerInstance(Category category, String funcName, Integer line, String serviceName) {
        return null;
    }

    @Override
    public void writeWebhookLogger(WebhookLogger webhookLogger) {
    }

    @Override
    public void createAndWriteSendMailLogger(int line) {
        return;
    }

}
