package com.zoho.deluge.logger;

import java.util.Map;

/**
 * Log entry of one outgoing HTTP call (invokeUrl, invokeApi or an integration task). The start
 * time is fixed when the entry is built, so the caller sets the time taken from it once the
 * call is over.
 */
public class WebhookLogger {

    private final Category category;
    private final String funcName;
    private final Integer line;
    private final String serviceName;
    private final long startTime;
    private String url;
    private String method;
    private int statusCode;
    private Map<String, ?> responseHeaderMap;
    private long timeTaken;

    public WebhookLogger(Category category, String funcName, Integer line, String serviceName) {
        this.category = category;
        this.funcName = funcName;
        this.line = line;
        this.serviceName = serviceName;
        this.startTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseHeaderMap(Map<String, ?> responseHeaderMap) {
        this.responseHeaderMap = responseHeaderMap;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }
}
