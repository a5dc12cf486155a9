/*
 * Checks each family of built-in functions and tasks by running script text through
 * ScriptExample.run and comparing the info lines it logs. infoOf runs a script, requires that it
 * ended with no execution exception and returns its info messages as text; error tests instead
 * assert the exception and message that reach the host. Functions that need a key pair or an
 * outside service are called directly: the JWE functions over an external interface giving a
 * generated RSA key pair, the flow URL method through reflection, and crm_create against a local
 * HTTP server.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.sun.net.httpserver.HttpServer;
import com.zoho.deluge.connections.flow.FlowAPIExecution;
import com.zoho.deluge.encryption.KeyPair;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.CypherFunctions;
import com.zoho.deluge.execute.EvalPackagedFunction;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.workengine.parser.exception.PopulateException;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Built-in functions and tasks of each family, through the script example's host; functions that need a key
 * pair or a service the host lacks are called directly.
 */
class ScriptBuiltinsTest {

    /** The info lines of the script, which must run without error. */
    private static List<String> infoOf(String script) throws Exception {
        Resultant resultant = ScriptExample.run(script);
        assertNull(resultant.getExecException());
        // Each message becomes text with String.valueOf, so a null message becomes "null" rather
        // than failing.
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }

    @Test
    void textFunctions() throws Exception {
        // subString(0,5) stops before index 5, giving "Hello", the length is 11, and getSuffix("
        // ") gives the part after the space.
        assertEquals(List.of("Hello", "HELLO WORLD", "true", "11", "Hell0 W0rld", "World"),
                infoOf("s = \"Hello World\";\ninfo s.subString(0,5);\ninfo s.toUpperCase();\ninfo s.contains(\"World\");\n"
                        + "info s.length();\ninfo s.replaceAll(\"o\",\"0\");\ninfo s.getSuffix(\" \");\n"));
    }

    @Test
    void numberFunctions() throws Exception {
        // abs(-7 + 4) is 3, round(2) turns 10.567 into 10.57, sqrt(16) is the decimal 4.0, and
        // power(16 - 13) is 2 to the 3rd, 8.
        assertEquals(List.of("7", "3", "10.57", "4.0", "8"),
                infoOf("n = -7;\ninfo n.abs();\ninfo abs(n + 4);\nf = 10.567;\ninfo f.round(2);\nq = 16;\ninfo sqrt(q);\nb = 2;\ninfo b.power(q - 13);\n"));
    }

    @Test
    void dateAndConversionFunctions() throws Exception {
        // addDay(1) moves the toLong value by 86400000, one day in milliseconds; "42".toLong() + 1
        // is 43 and "2.5".toDecimal() * 2 is 5.0.
        assertEquals(List.of("20-May-2024", "2024-05-17", "17", "86400000", "43", "5.0", "12"),
                infoOf("d = \"17-May-2024\".toDate();\ninfo d.addDay(3);\ninfo d.toString(\"yyyy-MM-dd\");\ninfo d.getDay();\n"
                        + "info d.addDay(1).toLong() - d.toLong();\n"
                        + "info \"42\".toLong() + 1;\ninfo \"2.5\".toDecimal() * 2;\ninfo 12.toString();\n"));
    }

    @Test
    void listTasksAndFunctions() throws Exception {
        // {3,1,2} becomes 3,1,2,4,5,6 after the adds, 3,2,4,5,6 once removeElement(1) drops the
        // value 1, and 2,4,5,6 once remove(0) drops index 0. get(1) is still 4, so sort(false)
        // returns a reversed list and leaves l as it was.
        assertEquals(List.of("2,4,5,6", "6,5,4,2", "4", "true", "0"),
                infoOf("l = {3,1,2};\nl.add(4);\nl.addAll({5,6});\nl.removeElement(1);\nl.remove(0);\nl.sort();\ninfo l;\n"
                        + "info l.sort(false);\ninfo l.get(1);\ninfo l.contains(5);\nl.clear();\ninfo l.size();\n"));
    }

    @Test
    void mapTasksAndFunctions() throws Exception {
        // The map prints as JSON; after removing "a" it holds b and c, and size() is 0 after
        // clear().
        assertEquals(List.of("two", "a,b,c", "true", "{\"b\":\"two\",\"c\":3}", "0"),
                infoOf("m = Map();\nm.put(\"a\", 1);\nm.put(\"b\", \"two\");\nm.putAll({\"c\":3});\ninfo m.get(\"b\");\ninfo m.keys();\n"
                        + "info m.containKey(\"a\");\nm.remove(\"a\");\ninfo m;\nm.clear();\ninfo m.size();\n"));
    }

    @Test
    void collectionTasksFunctionsAndForEach() throws Exception {
        // sortKey(false) puts "b" before "a", sort() gives 1,2,3, and for each visits the items in
        // the order given, 3, 1, 2.
        assertEquals(List.of("{\"b\":2}", "3", "{\"b\":2,\"a\":1}", "1,2,3", "3", "1", "2"),
                infoOf("c = Collection();\nc.insert(\"b\":2);\ninfo c;\ninfo Collection(3,1,2).size();\n"
                        + "info Collection(\"a\":1, \"b\":2).sortKey(false);\ninfo Collection(3,1,2).sort();\n"
                        + "for each v in Collection(3,1,2)\n{\n    info v;\n}\n"));
    }

    @Test
    void sortKeyOnAMap() throws Exception {
        // With no argument sortKey sorts ascending, so "a" comes first though "b" was put first.
        assertEquals(List.of("{\"a\":1,\"b\":2}"), infoOf("m = Map();\nm.put(\"b\", 2);\nm.put(\"a\", 1);\ninfo m.sortKey();\n"));
    }

    @Test
    void jsonFunctions() throws Exception {
        // The escaped text is the JSON object with c = "x" and n = 3; toJSONList gives two
        // objects, and toMap().getJSON("n") reads 3.
        assertEquals(List.of("x", "2", "{\"k\":1}", "3"),
                infoOf("j = \"{\\\"c\\\":\\\"x\\\",\\\"n\\\":3}\";\ninfo j.getJSON(\"c\");\nl = \"[{\\\"k\\\":1},{\\\"k\\\":2}]\".toJSONList();\n"
                        + "info l.size();\ninfo l.get(0);\ninfo j.toMap().getJSON(\"n\");\n"));
    }

    @Test
    void validatorAcceptsCataloguedCallsAndRefusesAWrongArgumentType() throws Exception {
        // A chained call used as an argument passes validation and runs.
        assertEquals(List.of("{\"k\":\"HELLO\"}"), infoOf("s = \"Hello World\";\nm = Map();\nm.put(\"k\", s.subString(0, 5).toUpperCase());\ninfo m;\n"));
        // subString with a text argument is refused by validation with PopulateException before
        // the script runs.
        PopulateException refused = assertThrows(PopulateException.class, () -> ScriptExample.run("s = \"Hello\";\ninfo s.subString(\"a\");\n"));
        assertEquals("mismatchDTForFunc", refused.getMessageKey());
    }

    @Test
    void anInvalidRegularExpressionIsAnError() {
        // "[a" leaves a bracket unclosed, and all three functions report it with the same message;
        // the call is passed as the failure text.
        for (String call : List.of("matches(\"[a\")", "replaceAll(\"[a\", \"x\")", "replaceFirst(\"[a\", \"x\")")) {
            ExecutionException invalid = assertThrows(ExecutionException.class, () -> ScriptExample.run("s = \"abc\";\ninfo s." + call + ";\n"));
            assertEquals("Invalid regular expression [a", invalid.getMessage(), call);
        }
    }

    @Test
    void textThatIsNoTimeIsAnErrorOfToTime() {
        ExecutionException unparsable = assertThrows(ExecutionException.class, () -> ScriptExample.run("info \"abc\".toTime();\n"));
        assertEquals("Date cannot be parsed", unparsable.getMessage());
    }

    @Test
    void isNumberOfAMissingValueIsFalse() throws Exception {
        // Reading a missing key gives no value, and isNumber of it is false rather than an error.
        assertEquals(List.of("false"), infoOf("m = Map();\ninfo isNumber(m.get(\"k\"));\n"));
    }

    @Test
    void medianOfTwoWholeNumbersIsTheirMean() throws Exception {
        // Both rows match ID != 0, and the median of 1 and 2 is 1.5, a decimal though both values
        // are whole.
        assertEquals(List.of("1.5"), infoOf("insert into Guest\n[\n    Name = \"ann\"\n    Age = 1\n];\ninsert into Guest\n[\n    Name = \"bob\"\n    Age = 2\n];\n"
                + "info Guest[ID != 0].median(Age);\n"));
    }

    @Test
    void runTimeErrorsReachTheHostAsReadableMessages() {
        // A division by zero and a throws statement both reach the host as ExecutionException with
        // readable messages.
        ExecutionException division = assertThrows(ExecutionException.class, () -> ScriptExample.run("x = 10;\ny = 0;\ninfo x / y;\n"));
        assertEquals("Error while performing the / operation : Divide by zero error", division.getMessage());
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> ScriptExample.run("throws \"Order 42 is not valid\";\n"));
        assertEquals("Order 42 is not valid", thrown.getMessage());
    }

    @Test
    void jweEncryptionIsACompactJweThatAStandardRecipientDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit RSA pair on each run, so no key is stored in the test.
        generator.initialize(2048);
        java.security.KeyPair rsa = generator.generateKeyPair();
        // Only the name "keys" is reported as having a key pair, and getSecretKeyPair returns the
        // generated pair.
        CypherFunctions cypher = new CypherFunctions(new ExternalInterfaceImpl(null) {
            @Override
            public boolean hasSecretKeyPair(String name) {
                return "keys".equals(name);
            }

            @Override
            public KeyPair getSecretKeyPair(String name) {
                return new KeyPair("RSA", null, rsa.getPublic(), rsa.getPrivate());
            }
        }, null);
        // An empty padding map is used with RSA1_5, and the OAEP padding entry with RSA-OAEP.
        for (Map<String, String> padding : List.of(Map.<String, String>of(), Map.of("AESPadding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"))) {
            String algorithm = padding.isEmpty() ? "RSA1_5" : "RSA-OAEP";
            String token = cypher.encryption_jweencrypt("Hello World", algorithm, "A256GCM", padding, "keys");
            // The token is parsed and decrypted with the Nimbus JOSE library and the private key,
            // outside the engine, so it must be a standard compact JWE.
            JWEObject jwe = JWEObject.parse(token);
            jwe.decrypt(new RSADecrypter(rsa.getPrivate()));
            assertEquals("Hello World", jwe.getPayload().toString(), algorithm);
            // The engine's own decrypt answers a JSON object holding the payload, the algorithm
            // and the encryption method.
            JSONObject decrypted = new JSONObject(cypher.encryption_jwedecrypt(token, padding, "keys"));
            assertEquals(List.of("Hello World", algorithm, "A256GCM"),
                    List.of(decrypted.get("Payload"), decrypted.get("Algorithm"), decrypted.get("EncryptionMethod")));
        }
        // RSA-OAEP-256 with A128GCM is refused, with a message naming both.
        ExecutionException unsupported = assertThrows(ExecutionException.class,
                () -> cypher.encryption_jweencrypt("Hello World", "RSA-OAEP-256", "A128GCM", Map.of(), "keys"));
        assertEquals("Error while encrypting with RSA-OAEP-256 A128GCM", unsupported.getMessage());
    }

    @Test
    void flowConnectionStatusCarriesTheUserId() throws Exception {
        // getActualURL is private, so it is reached by reflection and made accessible.
        Method actualURL = FlowAPIExecution.class.getDeclaredMethod("getActualURL", Long.class, Long.class, Long.class);
        actualURL.setAccessible(true);
        String url = (String) actualURL.invoke(FlowAPIExecution.GET_FLOW_CONNECTION_STATUS, 1L, 2L, 5L);
        // The path is the part before "?", and the text after the last '&' must be user_zuid=5, so
        // the user id is the final query parameter.
        assertEquals(List.of("/api/1/connections/2/status", "user_zuid=5"), List.of(url.split("\\?")[0], url.substring(url.lastIndexOf('&') + 1)));
    }

    @Test
    void crmCreateWithAnAttachmentAttachesTheFileToTheNewRecord() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The create path answers JSON with Id 42, and the attach path answers XML with the attach
        // message.
        Map<String, String> answers = Map.of("/crm/Leads", "{\"Id\":\"42\"}", "/attach/Leads", "<response><message>File attached</message></response>");
        server.createContext("/", exchange -> {
            byte[] answer = answers.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count, so the client reads the whole answer.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Hashtable<Object, Object> file = new Hashtable<>(Map.of("filename", "a.txt", "filecontent", "hi".getBytes(StandardCharsets.UTF_8)));
            Map<Object, Object> values = new HashMap<>(Map.of("Last Name", "Ann", "Attachment", file));
            // The {moduleName} placeholder must become Leads, since the server answers only at
            // /crm/Leads and /attach/Leads.
            Map<Object, Object> param = new HashMap<>(Map.of("apiurl", base + "/crm/{moduleName}", "ATTACHFILEURL", base + "/attach/{moduleName}"));
            // The result pairs the new record's Id with the attach response's message under
            // Attachment.
            assertEquals(Map.of("Id", "42", "Attachment", "File attached"), EvalPackagedFunction.crm_create("Leads", values, 2L, param));
        } finally {
            // The server stops in finally, so its port is released even when the assertion fails.
            server.stop(0);
        }
    }
}
