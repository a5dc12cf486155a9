/*
 * Runs the invokeurl statement against an in-process HTTP server, one per class, whose /echo reply
 * makes the request method, query, content type and body visible in the script's result. Both
 * invoke overloads wrap the statement in a one-parameter function, pass the server's base URL as
 * its text argument, and return status, Echo header and response joined by spaces, so each test
 * compares one string. Most calls build engines through Example.engines; the connection test
 * builds its own so it can supply a ConnectionInterface.
 */
package local.scriptengine.example;

import static local.scriptengine.example.HostTree.call;
import static local.scriptengine.example.HostTree.constant;
import static local.scriptengine.example.HostTree.function;
import static local.scriptengine.example.HostTree.map;
import static local.scriptengine.example.HostTree.op;
import static local.scriptengine.example.HostTree.returns;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.HostTree.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngineImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.function.builtin.BuiltinFunctions;
import com.zoho.deluge.v2.core.engine.expression.http.ApacheHttpEngine;
import com.zoho.deluge.v2.core.exception.DelugeHttpException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.expression.CollectionExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.InvokeUrlConfig;
import com.zoho.deluge.v2.core.statement.InvokeUrlStatement;
import com.zoho.deluge.v2.crud.SchemaModuleManager;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;
import com.zoho.dre.sdk.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.dre.sdk.request.DelugeRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * invokeurl against an HTTP server on loopback that answers "METHOD query|content-type|body" and
 * echoes the X-Token request header in Echo; a POST answers 201. /none answers 204 with no body.
 */
class InvokeUrlTest {
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws IOException {
        // Loopback, port 0 for an OS-chosen port, and the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // Reads the whole body before answering; an empty body gives an empty last field.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into "null", as string concatenation does
            // below for a missing query; split drops parameters such as a charset or multipart
            // boundary.
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + "|"
                    + type.split(";")[0] + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Echo carries the X-Token value back, or "none" when the request had none.
            exchange.getResponseHeaders().add("Echo", Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("X-Token"), "none"));
            // 201 for POST, 200 otherwise; the length sent is the byte count of the reply.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/none", exchange -> {
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Built from the real port after start, and passed to each script as its base argument.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** r = invokeurl [url: base + "/echo" type: .. parameters: .. headers: .. body: ..]; return "status echo body" */
    private static String invoke(String type, DelugeExpression parameters, DelugeExpression headers, DelugeExpression body) {
        // Each call gets a fresh engine set over an in-memory persistence handler; the URL is base
        // + "/echo" and the unused config slots stay null.
        return invoke(Example.engines(new SchemaModuleManager(new InMemoryPersistenceHandler())), base,
                new InvokeUrlConfig(op("+", variable("base"), text("/echo")), null, type, parameters, headers, body, null, null));
    }

    private static String invoke(EngineSet engines, String base, InvokeUrlConfig config) {
        // The result is r.status, r.headers.get("Echo") and r joined with single spaces; for "200
        // none GET q=a+b&n=2|null|" that is status 200, no X-Token, and the echoed body.
        return HostTree.run(engines,
                function(DelugeText.class, new String[] {"base"},
                        new InvokeUrlStatement(new String[] {"r"}, config, HostTree.at()),
                        returns(op("+", op("+", op("+", op("+", variable("r", "status"), text(" ")),
                                call("get", variable("r", "headers"), text("Echo"))), text(" ")), variable("r")))),
                new ExecutionDetails(), base).getTextValue();
    }

    @Test
    void getWithParametersAndPostWithBodyAndHeadersAnswerIntoTheScript() {
        // No type means GET; the space in "a b" arrives form-encoded as +, and with no body the
        // content type is "null" and the body empty.
        assertEquals("200 none GET q=a+b&n=2|null|", invoke(null, map(text("q"), text("a b"), text("n"), constant("2")), null, null));
        // A text body goes as text/plain, and POST answers 201 with the token echoed.
        assertEquals("201 t1 POST null|text/plain|hello",
                invoke("POST", null, map(text("X-Token"), text("t1")), text("hello")));
    }

    @Test
    void aMapBodyGoesFormEncodedOnlyUnderThatContentTypeElseMultipart() {
        // With the form content type header, the map body is sent as a=1.
        assertEquals("201 none POST null|application/x-www-form-urlencoded|a=1", invoke("POST", null,
                map(text("Content-Type"), text("application/x-www-form-urlencoded")), map(text("a"), constant("1"))));
        // With no content type, the same map goes as multipart, checked by its part name and the
        // blank line before the value 1.
        String multipart = invoke("POST", null, null, map(text("a"), constant("1")));
        assertTrue(multipart.startsWith("201 none POST null|multipart/form-data|"), multipart);
        assertTrue(multipart.contains("name=\"a\"") && multipart.contains("\r\n\r\n1\r\n"), multipart);
    }

    @Test
    void aResponseWithNoBodyGivesItsStatusAndANullValueAndAsABodySendsNone() {
        // 204 gives status 204, get on the missing Echo header prints null, and the bodiless
        // response prints null; the next assertion posts that response as a body, which sends
        // neither body nor content type, hence "POST null|null|".
        assertEquals("204 null null", invoke(Example.engines(new SchemaModuleManager(new InMemoryPersistenceHandler())), base,
                new InvokeUrlConfig(op("+", variable("base"), text("/none")), null, "DELETE", null, null, null, null, null)));
        // first = invokeurl [url: base + "/none" type: DELETE]; r = invokeurl [url: base + "/echo" type: POST body: first]; return r;
        assertEquals("POST null|null|", HostTree.run(Example.engines(new SchemaModuleManager(new InMemoryPersistenceHandler())),
                function(DelugeText.class, new String[] {"base"}, new InvokeUrlStatement(new String[] {"first"}, new InvokeUrlConfig(
                        op("+", variable("base"), text("/none")), null, "DELETE", null, null, null, null, null), HostTree.at()),
                        new InvokeUrlStatement(new String[] {"r"}, new InvokeUrlConfig(op("+", variable("base"), text("/echo")), null,
                                "POST", null, null, variable("first"), null, null), HostTree.at()),
                        returns(variable("r"))), new ExecutionDetails(), base).getTextValue());
    }

    @Test
    void theContentTypeHeaderNameMatchesInAnyCase() {
        // The header key is lower case here, yet the body is still sent form-encoded.
        assertEquals("201 none POST null|application/x-www-form-urlencoded|a=1", invoke("POST", null,
                map(text("content-type"), text("application/x-www-form-urlencoded")), map(text("a"), constant("1"))));
    }

    @Test
    void headersOrParametersThatAreNoMapAndAnUnreachableServerAreReported() throws IOException {
        // A collection of bare values, not key-value pairs, is refused as headers, and below as
        // parameters.
        ExpressionException headers = assertThrows(ExpressionException.class,
                () -> invoke(null, null, new CollectionExpression(new DelugeExpression[] {text("a")}, HostTree.at()), null));
        assertTrue(headers.getMessage().startsWith("InvokeURL Error:Headers needs to be a Collection"), headers.getMessage());
        ExpressionException parameters = assertThrows(ExpressionException.class,
                () -> invoke(null, new CollectionExpression(new DelugeExpression[] {text("a")}, HostTree.at()), null, null));
        assertTrue(parameters.getMessage().startsWith("InvokeURL Error:Parameters needs to be a Collection"), parameters.getMessage());

        int closedPort;
        // Binds and at once closes a loopback socket to get a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The URL is base alone, on that closed port; the failure keeps the statement's line
        // number, which is 1 for every HostTree node.
        DelugeHttpException down = assertThrows(DelugeHttpException.class, () -> invoke(Example.engines(new SchemaModuleManager(
                new InMemoryPersistenceHandler())), "http://127.0.0.1:" + closedPort, new InvokeUrlConfig(variable("base"), null, null, null, null, null, null, null)));
        assertEquals(1, down.getLineNumber());
    }

    @Test
    void aNamedConnectionIsCheckedAndAuthorisedByTheCallersConnectionInterface() {
        // validateConnectionLinkName accepts only "crm" and throws for any other name;
        // getAuthorizedRequest adds an X-Token header naming the connection, which the server
        // echoes back.
        ConnectionInterface connections = new ConnectionInterface() {
            @Override
            public DelugeRequest getAuthorizedRequest(DelugeHttpRequestBuilder request, String name) {
                return request.addHeaders(Map.of("X-Token", "key of " + name)).build();
            }

            @Override
            public Long validateConnectionLinkName(String name) {
                if (!"crm".equals(name)) {
                    throw new IllegalArgumentException("No connection " + name);
                }
                return 7L;
            }

            @Override
            public JSONObject getAuthDetails(String name, String connectorType) {
                throw new UnsupportedOperationException();
            }
        };
        // Built by hand so the connection interface can be passed in; the built-in functions are
        // added to the manager explicitly.
        FunctionEngineManager functions = new FunctionEngineManager();
        functions.addFunctionEngine(new BuiltinFunctions());
        EngineSet engines = new EngineSet(new ExpressionEngineImpl(functions, null, connections, null), new ApacheHttpEngine());
        // The connection name is passed as quoted script text; the Echo field shows the header the
        // interface added.
        assertEquals("200 key of crm GET null|null|", invoke(engines, base,
                new InvokeUrlConfig(op("+", variable("base"), text("/echo")), null, null, null, null, null, "\"crm\"", 0)));
        // An unknown name makes validateConnectionLinkName throw, which the engine reports as an
        // InvokeURL connection error.
        ExpressionException unknown = assertThrows(ExpressionException.class, () -> invoke(engines, base,
                new InvokeUrlConfig(variable("base"), null, null, null, null, null, "\"erp\"", 0)));
        assertTrue(unknown.getMessage().startsWith("InvokeURL Connection Error"), unknown.getMessage());
    }
}
