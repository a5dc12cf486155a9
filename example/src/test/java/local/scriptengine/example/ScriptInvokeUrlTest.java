/*
 * Starts an HTTP server on the loopback interface and checks two parts of invokeurl. The first is
 * a script's GET and POST requests reaching the server with their parameters and header. The
 * second is the validation call to a configured endpoint, whose refusal becomes an execution
 * error. Each server binds port 0 so the system picks a free port, and it records what it received
 * in a list the test reads afterwards. Each server is stopped in a finally block, so a failing
 * assertion does not leave it listening.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.statements.InvokeUrlValidation;
import com.zoho.deluge.v1.core.ExecutionConfigurations;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** invokeurl statements saved and run through the example's host against an HTTP server on loopback. */
class ScriptInvokeUrlTest {

    /** The server answers "METHOD query body" and records it with the header X-Key. */
    @Test
    void getAndPostWithParametersAndAHeaderReachTheServer() throws Exception {
        // The handler appends here, and the test reads the list only after the run has returned
        // both answers.
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/x", exchange -> {
            // The answer is the method, the raw query and the body joined by spaces. A request
            // without a query prints null there, which is why both expected lines contain null.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The recorded line also appends the X-Key header, which is null when the request
            // carried none.
            received.add(answer + " " + exchange.getRequestHeaders().getFirst("X-Key"));
            // The content length is set from the encoded byte count.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // The quotes make the URL a string literal once it is pasted into the script.
            String url = "\"http://localhost:" + server.getAddress().getPort() + "/x\"";
            // The GET uses the one-line form of the block and the POST the multiline form with
            // parameters and headers.
            Resultant run = ScriptExample.run("r = invokeurl [ url: " + url + " type: GET ];\ninfo r;\n"
                    + "p = invokeurl\n[\n    url: " + url + "\n    type: POST\n    parameters: {\"name\":\"ann\"}\n"
                    + "    headers: {\"X-Key\":\"k1\"}\n];\ninfo p;");
            assertNull(run.getExecException());
            // The POST parameters arrive form-encoded in the body as name=ann, not in the query.
            // The GET body is empty, which leaves a trailing space.
            assertEquals(List.of("GET null ", "POST null name=ann"), run.getDebugLoggers().stream()
                    .map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList()));
            // Only the POST sent X-Key, so the GET line ends in null.
            assertEquals(List.of("GET null  null", "POST null name=ann k1"), received);
        } finally {
            server.stop(0);
        }
    }

    /** The validation endpoint gets the request's details; its refusal becomes error 102 with its message. */
    @Test
    void validationEndpointReceivesTheRequestAndItsRefusalIsAnError() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + body);
            // The endpoint refuses any body containing blocked and accepts all others, always with
            // status 200. The refusal therefore travels in the JSON status field, not in the HTTP
            // status.
            byte[] bytes = (body.contains("blocked") ? "{\"status\":false,\"message\":\"not allowed\"}" : "{\"status\":true}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // apiValidationNeeded switches the check on, and url names the loopback endpoint it
            // posts to.
            JSONObject invokeUrl = new JSONObject().put("apiValidation", new JSONObject().put("apiValidationNeeded", true)
                    .put("url", "http://localhost:" + server.getAddress().getPort() + "/check"));
            // Only the two getters the test relies on are overridden, and the task limitations are
            // empty.
            ExecutionConfigurations configurations = new ExecutionConfigurations() {
                public JSONObject getInvokeUrlConfiguration() {
                    return invokeUrl;
                }

                public JSONObject getTaskLimitations() {
                    return new JSONObject();
                }
            };
            // An accepted URL returns normally, and the test asserts nothing else about it.
            InvokeUrlValidation.validateInvokeUrlWithServiceTeam("https://example.com/ok", "7", null, null, null, "GET", Map.of(), Map.of(), configurations);
            ExecutionException refused = assertThrows(ExecutionException.class, () -> InvokeUrlValidation.validateInvokeUrlWithServiceTeam(
                    "https://example.com/blocked", "7", null, null, null, "GET", Map.of(), Map.of(), configurations));
            assertEquals(102, refused.getErrorCode());
            assertTrue(refused.getMessage().contains("not allowed"), refused.getMessage());
            // Two requests reached the endpoint, so the refused URL was also sent there and
            // refused by the endpoint's answer.
            assertEquals(2, received.size());
            // The details go out as a POST, with the target URL form-encoded in the body.
            assertTrue(received.get(0).startsWith("POST ") && received.get(0).contains("url=https%3A%2F%2Fexample.com%2Fok"), received.get(0));
        } finally {
            server.stop(0);
        }
    }
}
