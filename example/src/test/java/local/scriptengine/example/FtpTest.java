/*
 * Runs the script engine's ftp statement in both FTPS and SFTP mode against two in-process
 * servers, started once for the class on loopback ports the OS picks. startServers makes a
 * throwaway key store, points five JVM system properties at it and at a known_hosts file, and
 * starts both servers, each serving its own home built by home; stopServers puts the properties
 * back. Each test builds ftp statements with the ftp helper, gets logins through engines, and runs
 * them either as a validated function via HostTree or as an unvalidated snippet. The tests that
 * delete the input file or swap the known_hosts property put them back.
 */
package local.scriptengine.example;

import static local.scriptengine.example.HostTree.constant;
import static local.scriptengine.example.HostTree.function;
import static local.scriptengine.example.HostTree.returns;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.HostTree.variable;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngineImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.http.ApacheHttpEngine;
import com.zoho.deluge.v2.core.exception.FtpException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.FtpStatement;
import com.zoho.deluge.v2.core.statement.FtpStatementConfig;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;
import com.zoho.dre.sdk.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.dre.sdk.request.DelugeRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ftp and sftp against an FTPS server and an SFTP server on loopback, each holding /in/notes.txt
 * for user ann. The host trusts 127.0.0.1 through deluge.security.trustedHosts, trusts the FTPS
 * server's certificate through the JVM's trust store and the SFTP server's key through the
 * known_hosts file of deluge.sftp.knownHosts, and gives the login through its
 * ConnectionInterface: connection "files" is ann's, "stale" has a wrong password.
 */
class FtpTest {
    /**
     * Content of /in/notes.txt in both homes, and the bytes an upload must reproduce under out for
     * the copy to count.
     */
    private static final byte[] NOTES = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
    /**
     * System properties that setup overrides; the values array in startServers must keep this same
     * order, and saved holds each earlier value at the same index so stopServers can restore it.
     */
    private static final String[] SETTINGS = {"deluge.security.trustedHosts", "javax.net.ssl.trustStore",
        "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType", "deluge.sftp.knownHosts"};
    private static final String[] saved = new String[SETTINGS.length];

    /**
     * JUnit fills this static temp directory before startServers runs; it holds the key store,
     * known_hosts and both server homes.
     */
    @TempDir
    static Path dir;
    private static FtpServer ftp;
    private static int ftpPort;
    private static SshServer sftp;

    @BeforeAll
    static void startServers() throws Exception {
        Path keystore = dir.resolve("server.p12");
        // Generates a self-signed RSA key pair in a PKCS12 store with the JDK's keytool; the
        // subject alternative name for the loopback IP lets TLS hostname checks pass when the
        // client connects by IP, and the same file later serves as both the FTPS server's key
        // store and the client's trust store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "ftp",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Output is discarded, so the exit code is the only sign that the store was written.
        assertEquals(0, keytool.waitFor());
        // Trusted hosts gets only the loopback IP, which is why the test using localhost is
        // refused; the known_hosts path is set now, but the file is written only after the SFTP
        // server is up.
        String[] values = {"127.0.0.1", keystore.toString(), "secret", "PKCS12", dir.resolve("known_hosts").toString()};
        for (int i = 0; i < SETTINGS.length; i++) {
            saved[i] = System.getProperty(SETTINGS[i]);
            System.setProperty(SETTINGS[i], values[i]);
        }

        FtpServerFactory ftpFactory = new FtpServerFactory();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystorePassword("secret");
        ssl.setKeystoreType("PKCS12");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS choose a free port; the real one is read back from the listener after
        // start.
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        ftpFactory.addListener("default", listener.createListener());
        // The user manager holds ann with write permission, which upload and delete need, and a
        // home that home builds with in/notes.txt and an empty out directory.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser ann = new BaseUser();
        ann.setName("ann");
        ann.setPassword("pw");
        ann.setHomeDirectory(home("ftp").toString());
        ann.setAuthorities(List.of(new WritePermission()));
        users.save(ann);
        ftpFactory.setUserManager(users);
        ftp = ftpFactory.createServer();
        ftp.start();
        // Read only after start, since the listener binds, and so learns its port, when the server
        // starts.
        ftpPort = ftpFactory.getListener("default").getPort();

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        // Host key generated by the provider; its public half is what the known_hosts line below
        // records.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepts only ann with the same password the FTPS user has, so connection "stale" fails
        // on both servers alike.
        sftp.setPasswordAuthenticator((user, password, session) -> "ann".equals(user) && "pw".equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots the SFTP view at the sftp home, so the script's /in/notes.txt maps to
        // dir/sftp/in/notes.txt.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(home("sftp")));
        sftp.start();
        // Writes the known_hosts form for a non-standard port, [host]:port followed by the key,
        // taking the first key the provider loads; it must come after start, since both the port
        // and the generated key exist only then.
        Files.writeString(dir.resolve("known_hosts"), "[127.0.0.1]:" + sftp.getPort() + " "
                + PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
    }

    /**
     * Creates the named home under dir with in/notes.txt holding NOTES and an empty out directory,
     * and returns it; Files.write replaces the notes file if it is already there.
     */
    private static Path home(String name) throws Exception {
        Path home = Files.createDirectories(dir.resolve(name));
        Files.createDirectories(home.resolve("out"));
        Files.write(Files.createDirectories(home.resolve("in")).resolve("notes.txt"), NOTES);
        return home;
    }

    @AfterAll
    static void stopServers() throws Exception {
        ftp.stop();
        sftp.stop();
        for (int i = 0; i < SETTINGS.length; i++) {
            // A property that had no value before setup is cleared rather than set, since
            // setProperty refuses null.
            if (saved[i] == null) {
                System.clearProperty(SETTINGS[i]);
            } else {
                System.setProperty(SETTINGS[i], saved[i]);
            }
        }
    }

    /** The host's connections: "files" logs in as ann, "stale" with a wrong password. */
    private static EngineSet engines() {
        // validateConnectionLinkName accepts any name, so both connections pass the name check and
        // differ only in the password getAuthDetails hands out.
        ConnectionInterface connections = new ConnectionInterface() {
            @Override
            public DelugeRequest getAuthorizedRequest(DelugeHttpRequestBuilder request, String name) {
                // Throws, so any HTTP authorisation asked for during these tests fails the run
                // instead of passing silently.
                throw new UnsupportedOperationException();
            }

            @Override
            public Long validateConnectionLinkName(String name) {
                return 1L;
            }

            @Override
            public JSONObject getAuthDetails(String name, String connectorType) {
                // The login sits under connectionDetails.connectionAuth; "files" gets ann's real
                // password and every other name a wrong one.
                JSONObject login = new JSONObject().put("userName", "ann").put("password", "files".equals(name) ? "pw" : "old");
                return new JSONObject().put("connectionDetails", new JSONObject().put("connectionAuth", login));
            }
        };
        // The function engine manager gets no engines added, and the other two engine slots stay
        // null.
        return new EngineSet(new ExpressionEngineImpl(new FunctionEngineManager(), null, connections, null), new ApacheHttpEngine());
    }

    /**
     * The parameter shadows the server field, hence FtpTest.sftp for the SSH server.
     */
    private static int port(boolean sftp) {
        return sftp ? FtpTest.sftp.getPort() : ftpPort;
    }

    /**
     * Builds one ftp statement: a null variable stores no result, host and path become quoted text
     * literals, the port becomes an unquoted constant so the script sees a number, and the
     * connection name is wrapped in quotes as a script string; a null path or connection stays
     * null.
     */
    private static FtpStatement ftp(String variable, boolean sftp, String host, String port, String action, String path,
            DelugeExpression file, String connection) {
        return new FtpStatement(variable == null ? null : new String[] {variable}, new FtpStatementConfig(text(host), constant(port),
                action, path == null ? null : text(path), file, connection == null ? null : "\"" + connection + "\"", 0, sftp, null),
                HostTree.at());
    }

    /**
     * d = ftp [host port action: download path: "/in/notes.txt" connection];
     * u = ftp [host port action: upload path: "/out/" file: d connection]; return u;
     */
    private static String copyNotes(boolean sftp, String connection) {
        // Both statements reach the same server port; the upload sends the downloaded value d to
        // the /out/ directory, where the test then expects out/notes.txt.
        String port = String.valueOf(port(sftp));
        // HostTree.run validates and optimises first, so this path refuses delete; the returned
        // text is the upload message, or "Invalid user" for a bad login.
        return HostTree.run(engines(), function(DelugeText.class, new String[0],
                ftp("d", sftp, "127.0.0.1", port, "download", "/in/notes.txt", null, connection),
                ftp("u", sftp, "127.0.0.1", port, "upload", "/out/", variable("d"), connection),
                returns(variable("u"))), new ExecutionDetails()).getTextValue();
    }

    /** Runs one statement as a snippet, with no validation (validation refuses delete). */
    private static void snippet(DelugeStatement statement) {
        // The block holds just this one statement, and any failure reaches the caller as an
        // exception from executeSnippet.
        TransactionHandler.executeSnippet(new StatementBlock(new DelugeStatement[] {statement}, true, HostTree.at()),
                new ExecutionDetails(), engines());
    }

    @Test
    void downloadUploadAndDeleteOverFtpsAndSftp() throws Exception {
        // Runs the same checks first over FTPS, then over SFTP, each against its own home
        // directory.
        for (boolean sftp : new boolean[] {false, true}) {
            Path home = dir.resolve(sftp ? "sftp" : "ftp");
            // Only the prefix of the message is checked; the upload must also leave a
            // byte-for-byte copy of NOTES in out.
            assertTrue(copyNotes(sftp, "files").startsWith("File has been uploaded successfully"));
            assertArrayEquals(NOTES, Files.readAllBytes(home.resolve("out/notes.txt")));

            // Delete goes through snippet because a validated function refuses it; no result
            // variable is needed.
            snippet(ftp(null, sftp, "127.0.0.1", String.valueOf(port(sftp)), "delete", "/in/notes.txt", null, "files"));
            assertFalse(Files.exists(home.resolve("in/notes.txt")));
            // Puts the input back so later tests, in any order, still find /in/notes.txt.
            Files.write(home.resolve("in/notes.txt"), NOTES);
        }
    }

    @Test
    void aWrongLoginAnswersInvalidUser() {
        // A wrong password is not an exception: the script's result text is "Invalid user", for
        // FTPS and SFTP alike.
        assertEquals("Invalid user", copyNotes(false, "stale"));
        assertEquals("Invalid user", copyNotes(true, "stale"));
    }

    @Test
    void anSftpServerWhoseKeyIsNotKnownOrThatIsUnreachableIsAnErrorNotAnInvalidUser() throws Exception {
        // Points the client at a known_hosts file that does not exist, so the server's key is
        // unknown and must be rejected.
        System.setProperty("deluge.sftp.knownHosts", dir.resolve("no_known_hosts").toString());
        try {
            FtpException unknown = assertThrows(FtpException.class, () -> copyNotes(true, "files"));
            assertTrue(unknown.getMessage().startsWith("Error while executing SFTP task : reject HostKey"), unknown.getMessage());
        } finally {
            // Restored in finally so a failed assertion cannot leave later SFTP tests without the
            // real known_hosts.
            System.setProperty("deluge.sftp.knownHosts", dir.resolve("known_hosts").toString());
        }
        int closedPort;
        // Binds and at once closes a loopback socket to get a port number with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // An unreachable server is reported as an SFTP task error too, not as a bad login.
        FtpException down = assertThrows(FtpException.class, () -> snippet(ftp("d", true, "127.0.0.1", String.valueOf(closedPort),
                "download", "/in/notes.txt", null, "files")));
        assertTrue(down.getMessage().startsWith("Error while executing SFTP task : "), down.getMessage());
    }

    @Test
    void anUntrustedInternalHostAPathThatDoesNotFitTheActionAndADeleteInAValidatedScriptAreRefused() {
        String port = String.valueOf(ftpPort);
        // Only the loopback IP is in the trusted hosts, so the name localhost is refused even
        // though it resolves to the same machine.
        FtpException host = assertThrows(FtpException.class,
                () -> snippet(ftp("d", false, "localhost", port, "download", "/in/notes.txt", null, "files")));
        assertTrue(host.getMessage().startsWith("FTP Error: invalid or restricted host: localhost"), host.getMessage());
        // A download path ending in a slash names a directory, which does not fit the download
        // action.
        FtpException path = assertThrows(FtpException.class,
                () -> snippet(ftp("d", false, "127.0.0.1", port, "download", "/in/", null, "files")));
        assertTrue(path.getMessage().startsWith("FTP Error: invalid path: /in/"), path.getMessage());
        // The same delete that snippet runs fails here because HostTree.run validates first.
        FtpException delete = assertThrows(FtpException.class, () -> HostTree.run(engines(), function(DelugeText.class, new String[0],
                ftp("d", false, "127.0.0.1", port, "delete", "/in/notes.txt", null, "files"), returns(text("done"))), new ExecutionDetails()));
        assertTrue(delete.getMessage().startsWith("FTP Error: 'delete' action is not supported"), delete.getMessage());
    }

    @Test
    void aConstantPortBeyondTheIntRangeIsAPortOutsideTheAllowedRange() {
        // 99999999999 exceeds the int maximum of 2147483647, and the error comes from
        // HostTree.prepare, before anything runs, naming the allowed range 1025-65534.
        FtpException port = assertThrows(FtpException.class, () -> HostTree.prepare(engines(), function(DelugeText.class, new String[0],
                ftp("d", false, "127.0.0.1", "99999999999", "download", "/in/notes.txt", null, "files"), returns(variable("d")))));
        assertTrue(port.getMessage().startsWith("FTP Error: port in the range 1025-65534"), port.getMessage());
    }
}
