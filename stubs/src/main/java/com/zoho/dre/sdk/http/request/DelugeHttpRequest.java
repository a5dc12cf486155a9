// Stand-in for the request SDK's HTTP request: really sends the request with Apache httpclient 4.5 and reads the response.
package com.zoho.dre.sdk.http.request;

import com.zoho.deluge.sdk.file.DelugeFile;
import com.zoho.dre.sdk.http.exception.DelugeHttpException;
import com.zoho.dre.sdk.request.DelugeEntity;
import com.zoho.dre.sdk.request.DelugeRequest;
import com.zoho.dre.sdk.request.DelugeResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * execute sends one request through a new Apache client on each call. It adds the parameters, then
 * the headers, leaving out any Content-Type header for a multipart body. It builds the body from
 * the content type: a form map, a list of DelugeFiles and paramName/content maps, a single
 * DelugeFile, or otherwise text sent under that type. The one timeout covers connecting, reading
 * and waiting for a pooled connection. Repeated response headers are joined with ", ".
 * executionTimeNanos is set in a finally block, so failed sends are timed too.
 */
public class DelugeHttpRequest implements DelugeRequest {
    public enum HttpMethod {
        GET
    }

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final Map<String, String> parameters;
    private final DelugeEntity body;
    private final String responseType;
    private final int timeoutMillis;
    private long executionTimeNanos;

    public DelugeHttpRequest(String url, String method, Map<String, String> headers, Map<String, String> parameters,
            DelugeEntity body, String responseType, int timeoutMillis) {
        this.url = url;
        this.method = method.toUpperCase(Locale.ROOT);
        this.headers = new LinkedHashMap<>(headers);
        this.parameters = new LinkedHashMap<>(parameters);
        this.body = body;
        this.responseType = responseType;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public DelugeResponse execute() throws DelugeHttpException {
        RequestBuilder request;
        try {
            request = RequestBuilder.create(method).setUri(new URI(url)).setCharset(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DelugeHttpException("Invalid URL: " + url, e);
        }
        parameters.forEach(request::addParameter);
        boolean multipart = body != null && "multipartdata".equals(body.getContentType());
        headers.forEach((name, value) -> {
            // a multipart body names its own boundary in its content type
            if (!(multipart && "content-type".equalsIgnoreCase(name))) {
                request.addHeader(name, value);
            }
        });
        if (body != null) {
            request.setEntity(toEntity(body));
        }
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis).build());

        long start = System.nanoTime();
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request.build())) {
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            for (Header header : response.getAllHeaders()) {
                responseHeaders.merge(header.getName(), header.getValue(), (a, b) -> a + ", " + b);
            }
            Object responseBody = readBody(response);
            return new DelugeResponse(response.getStatusLine().getStatusCode(), responseHeaders, responseBody);
        } catch (IOException e) {
            throw new DelugeHttpException("Request to " + url + " failed: " + e.getMessage(), e);
        } finally {
            executionTimeNanos = System.nanoTime() - start;
        }
    }

    @Override
    public long getExecutionTimeNanos() {
        return executionTimeNanos;
    }

    private static HttpEntity toEntity(DelugeEntity entity) {
        Object content = entity.getBody();
        switch (entity.getContentType()) {
        case "application/x-www-form-urlencoded":
            List<NameValuePair> pairs = new ArrayList<>();
            ((Map<?, ?>) content).forEach((k, v) -> pairs.add(new BasicNameValuePair(String.valueOf(k), String.valueOf(v))));
            return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
        case "multipartdata":
            MultipartEntityBuilder parts = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
            for (Object part : (List<?>) content) {
                if (part instanceof DelugeFile) {
                    DelugeFile file = (DelugeFile) part;
                    parts.addBinaryBody(file.getMultiPartFieldName(), file.getContentByteArray(), contentType(file), file.getName());
                } else {
                    Map<?, ?> textPart = (Map<?, ?>) part;
                    parts.addTextBody(String.valueOf(textPart.get("paramName")), String.valueOf(textPart.get("content")),
                            ContentType.create("text/plain", StandardCharsets.UTF_8));
                }
            }
            return parts.build();
        case "application/octet-stream":
            DelugeFile file = (DelugeFile) content;
            return new ByteArrayEntity(file.getContentByteArray(), contentType(file));
        default:
            return new StringEntity(String.valueOf(content), ContentType.create(entity.getContentType(), StandardCharsets.UTF_8));
        }
    }

    private static ContentType contentType(DelugeFile file) {
        String type = file.getContentType();
        return type == null || type.isEmpty() ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(type);
    }

    /**
     * Text-like content (text/*, JSON, XML, JavaScript, form data, or no content type) is read as a
     * String, anything else as a file named by Content-Disposition or the URL's last path segment.
     */
    private Object readBody(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        ContentType type = ContentType.get(entity);
        String mime = type != null ? type.getMimeType().toLowerCase(Locale.ROOT) : null;
        if (mime == null || mime.startsWith("text/") || mime.contains("json") || mime.contains("xml")
                || mime.contains("javascript") || mime.equals("application/x-www-form-urlencoded")) {
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
        return new DelugeFile(fileName(response), EntityUtils.toByteArray(entity), mime);
    }

    private String fileName(CloseableHttpResponse response) {
        Header disposition = response.getFirstHeader("Content-Disposition");
        if (disposition != null) {
            for (String part : disposition.getValue().split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("filename=")) {
                    return p.substring("filename=".length()).replace("\"", "");
                }
            }
        }
        String path = URI.create(url).getPath();
        String last = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        return last.isEmpty() ? "file" : last;
    }
}
