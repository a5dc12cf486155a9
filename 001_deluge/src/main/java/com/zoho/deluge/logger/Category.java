package com.zoho.deluge.logger;

/**
 * Kind of outgoing call a WebhookLogger records.
 */
public enum Category {
    INVOKE_URL, INVOKE_API, INTEGRATION_TASK
}
