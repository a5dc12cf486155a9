/*
 * Checks scripts that reach outside the engine. They cover getUrl and postUrl against a loopback
 * HTTP server; SFTP download, upload and delete against an embedded SSH server; calls of the
 * application's functions; an HTML page template; and a shell script from the host's file store.
 * Servers bind port 0 and are stopped in finally blocks. The SFTP and shell tests point the host
 * at their files through system properties and clear them afterwards, so those properties are
 * process-wide state while a test runs.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scripts run through the example's host that reach an HTTP server, an SFTP server, the host's functions, a page and a shell script. */
class ScriptServicesTest {

    /** The server answers "METHOD body"; a URL naming an IP address is refused before anything is sent. */
    @Test
    void getUrlAndPostUrlReachTheServerAndAnIpAddressUrlIsRefused() throws Exception {
        // Each request is held as its method and body, which lets the test show that the refused
        // IP URL was never sent.
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String answer = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(answer);
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            String url = "\"http://localhost:" + port + "/echo\"";
            // info on a list prints its items joined by commas, so the GET answer with an empty
            // body and the POST answer print as GET ,POST name=ann.
            Resultant run = ScriptExample.run("a = getUrl(" + url + ");\nb = postUrl(" + url + ", {\"name\":\"ann\"});\ninfo {a, b};");
            assertNull(run.getExecException());
            assertEquals(List.of("GET ,POST name=ann"), infoLines(run));
            // The same port is used, so the refusal comes from the URL naming an IP address and
            // not from the server being unreachable.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> ScriptExample.run("c = getUrl(\"http://127.0.0.1:" + port + "/echo\");\ninfo c;"));
            assertEquals("Execution error: IP based URLs are not allowed: http://127.0.0.1:" + port + "/echo", refused.getMessage());
            assertEquals(List.of("GET ", "POST name=ann"), received);
        } finally {
            server.stop(0);
        }
    }

    /** The host trusts 127.0.0.1 and the server's key through its settings; the login is anonymous. */
    @Test
    void sftpDownloadsAFileReadsItUploadsItAndDeletesIt(@TempDir Path home, @TempDir Path settings) throws Exception {
        byte[] notes = "first line\n".getBytes(StandardCharsets.UTF_8);
        // The server's virtual root is home, so this file is served as /in/notes.txt and uploads
        // to /out/ land in home/out.
        Files.write(Files.createDirectories(home.resolve("in")).resolve("notes.txt"), notes);
        Files.createDirectories(home.resolve("out"));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key is generated when the server starts and read back below to write the
        // known-hosts entry.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any password is accepted for the user anonymous, and every other user is refused.
        server.setPasswordAuthenticator((user, password, session) -> "anonymous".equals(user));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        server.start();
        Path knownHosts = settings.resolve("known_hosts");
        // A known-hosts entry for a port other than the default uses the [host]:port form.
        Files.writeString(knownHosts, "[127.0.0.1]:" + server.getPort() + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        System.setProperty("deluge.sftp.knownHosts", knownHosts.toString());
        System.setProperty("deluge.security.trustedHosts", "127.0.0.1");
        try {
            // Template with the action, the remote path and an optional extra line; the port is
            // filled in now because it is fixed once the server has started.
            String sftp = "sftp\n[\n    action: %s\n    host: \"127.0.0.1\"\n    port: " + server.getPort() + "\n    path: \"%s\"\n%s];\n";
            // The download result d carries the file's content, and passing d as files to the
            // upload writes the same bytes to /out/.
            Resultant copy = ScriptExample.run("d = " + String.format(sftp, "download", "/in/notes.txt", "") + "info d.getFileContent();\n"
                    + "u = " + String.format(sftp, "upload", "/out/", "    files: d\n") + "info u;");
            assertNull(copy.getExecException());
            assertEquals(List.of("first line\n", "File has been uploaded successfully."), infoLines(copy));
            // The byte comparison shows the upload kept the content, trailing newline included.
            assertArrayEquals(notes, Files.readAllBytes(home.resolve("out/notes.txt")));
            // the validator refuses delete in a script it checks, so this one runs unchecked
            Resultant delete = Executor.getInstance(ScriptExample.referencer())
                    .executeWorkflow("r = " + String.format(sftp, "delete", "/in/notes.txt", "") + "return r;");
            assertEquals("File has been deleted successfully.", String.valueOf(delete.getResult().getReturnValue()));
            assertFalse(Files.exists(home.resolve("in/notes.txt")));
        } finally {
            server.stop();
            System.clearProperty("deluge.sftp.knownHosts");
            System.clearProperty("deluge.security.trustedHosts");
        }
    }

    /** multiply(a, b) and addOne(x) are the application's functions. */
    @Test
    void aScriptCallsTheApplicationsFunctions() throws Exception {
        // addOne(5) is 6 and multiply(6, 7) is 42, so the inner call's result becomes the first
        // argument.
        Resultant run = ScriptExample.run("info multiply(addOne(5), 7);");
        assertNull(run.getExecException());
        assertEquals(List.of("42"), infoLines(run));
    }

    /** The page's parameter comes from the host as a variable. */
    @Test
    void aPageGivesItsHtmlAsTheReturnValue() throws Exception {
        ExecutionReferencer referencer = ScriptExample.referencer();
        // Adding the variable before the page runs is how the page's who parameter gets its value.
        referencer.getWfResult().addVariable("who", "Ann");
        // Text between %> and <% is output as it stands, <%=...%> writes a value, and the for each
        // loop repeats its li item for 1 and 2.
        Resultant page = Executor.getInstance(referencer).executeWorkflowPage("htmlpage greeting(string who)\ncontent\n<%{\n"
                + "%><h1>Hi <%=who%></h1><ul><%\nfor each n in {1, 2}\n{\n%><li><%=n%></li><%\n}\n%></ul><%\n}%>");
        assertNull(page.getExecException());
        // No whitespace appears between the tags, because the literal text holds none and the
        // script parts print nothing of their own.
        assertEquals("<h1>Hi Ann</h1><ul><li>1</li><li>2</li></ul>", String.valueOf(page.getResult().getReturnValue()));
    }

    /** The script runs from the host's file store with its arguments in order; a name leading out of it is refused. */
    @Test
    void executeShellScriptRunsTheStoredFileAndAPathIsRefused(@TempDir Path root) throws Exception {
        Files.writeString(root.resolve("greet.sh"), "echo \"hi $1 and $2\"\n");
        // The host resolves the task's file name under this root.
        System.setProperty("deluge.file.root", root.toString());
        try {
            String task = "r = executeshellscript\n[\n    file: \"%s\"\n    arguments: {\"ann\", \"bob\"}\n];\n"
                    + "info r.get(\"output\");\ninfo r.get(\"exitCode\");";
            Resultant run = ScriptExample.run(String.format(task, "greet.sh"));
            assertNull(run.getExecException());
            // The output holds the echoed line without its trailing newline, and exitCode prints
            // as 0.
            assertEquals(List.of("hi ann and bob", "0"), infoLines(run));
            // The refusal message names the slash, so ../greet.sh is rejected by its characters
            // before any path is resolved.
            ExecutionException refused = assertThrows(ExecutionException.class, () -> ScriptExample.run(String.format(task, "../greet.sh")));
            assertEquals("The characters '/', '|' and '>' are not allowed: ../greet.sh", refused.getMessage());
        } finally {
            System.clearProperty("deluge.file.root");
        }
    }

    private static List<String> infoLines(Resultant resultant) {
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }
}
