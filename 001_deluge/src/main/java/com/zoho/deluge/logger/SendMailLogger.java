package com.zoho.deluge.logger;

/**
 * Log entry of one sendmail task, kept by AdvancedLogger.
 */
public class SendMailLogger {
}
