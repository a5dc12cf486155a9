package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zoho.deluge.execute.Resultant;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** invokeurl statements saved and run through the example's host against an HTTP server on loopback. */
class ScriptInvokeUrlTest {

    /** The server answers "METHOD query body" and records it with the header X-Key. */
    @Test
    void getAndPostWithParametersAndAHeaderReachTheServer() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/x", exchange -> {
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(answer + " " + exchange.getRequestHeaders().getFirst("X-Key"));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "\"http://localhost:" + server.getAddress().getPort() + "/x\"";
            Resultant run = ScriptExample.run("r = invokeurl [ url: " + url + " type: GET ];\ninfo r;\n"
                    + "p = invokeurl\n[\n    url: " + url + "\n    type: POST\n    parameters: {\"name\":\"ann\"}\n"
                    + "    headers: {\"X-Key\":\"k1\"}\n];\ninfo p;");
            assertNull(run.getExecException());
            assertEquals(List.of("GET null ", "POST null name=ann"), run.getDebugLoggers().stream()
                    .map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList()));
            assertEquals(List.of("GET null  null", "POST null name=ann k1"), received);
        } finally {
            server.stop(0);
        }
    }
}
