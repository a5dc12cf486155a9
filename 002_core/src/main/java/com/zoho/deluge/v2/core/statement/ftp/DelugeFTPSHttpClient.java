/*
 * Replaces the plain sockets of the commons-net FTPS client with HTTP CONNECT tunnels through a
 * proxy. connect opens the control tunnel and records the server name, and execPROT records
 * whether data must be encrypted. Each transfer then asks for a passive port and tunnels to that
 * port on the recorded server, adding TLS when needed. openTunnel and readLine do the proxy
 * handshake for both kinds of connection.
 */
package com.zoho.deluge.v2.core.statement.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPReply;

/**
 * FTPS client whose control and data connections go through an HTTP proxy: each connection is a
 * CONNECT tunnel, and TLS runs inside the tunnel. Only passive data connections are possible.
 */
public class DelugeFTPSHttpClient extends DelugeFtpsClient {
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    /**
     * Set by connect and reused for every data tunnel, so connect must run before any transfer.
     */
    private String targetHost;
    /**
     * False until execPROT runs, so data stays unencrypted unless a protection level other than C
     * has been sent.
     */
    private boolean privateData;

    public DelugeFTPSHttpClient(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
            SSLContext context) {
        super(context);
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * The server's name is handed to the proxy unresolved; TLS starts after the greeting (AUTH TLS).
     */
    @Override
    public void connect(String hostname, int port) throws IOException {
        targetHost = hostname;
        _hostname_ = hostname;
        // Sets _socket_ directly instead of calling the inherited connect, which would open a
        // direct socket; _connectAction_ then reads the server's greeting over the tunnel.
        _socket_ = openTunnel(hostname, port);
        _connectAction_();
    }

    @Override
    public void execPROT(String prot) throws IOException {
        super.execPROT(prot);
        // This runs after super.execPROT, so a call that throws leaves the flag unchanged. For
        // example, P turns TLS on for data and C turns it off.
        privateData = !"C".equals(prot);
    }

    /**
     * Asks the server for a passive port (EPSV, else PASV), tunnels to that port of the same server,
     * sends the command, and wraps the tunnel in TLS when the data channel is private.
     */
    @Override
    protected Socket _openDataConnection_(String command, String arg) throws IOException {
        if (getDataConnectionMode() != PASSIVE_LOCAL_DATA_CONNECTION_MODE) {
            throw new IOException("Only passive data connections can go through an HTTP proxy");
        }
        if (isUseEPSVwithIPv4() && epsv() == FTPReply.ENTERING_EPSV_MODE) {
            _parseExtendedPassiveModeReply(_replyLines.get(0));
        } else if (pasv() == FTPReply.ENTERING_PASSIVE_MODE) {
            // Only the port is taken from the reply; the tunnel goes to the host given to connect,
            // not to any address the server reports.
            _parsePassiveModeReply(_replyLines.get(0));
        } else {
            return null;
        }
        int dataPort = getPassivePort();
        Socket socket = openTunnel(targetHost, dataPort);
        // REST is sent only for a positive restart offset, and the command must get a 1xx reply
        // such as 150. Otherwise the tunnel is closed and null reports the failure.
        if ((getRestartOffset() > 0 && !restart(getRestartOffset()))
                || !FTPReply.isPositivePreliminary(sendCommand(command, arg))) {
            socket.close();
            return null;
        }
        if (!privateData) {
            return socket;
        }
        try {
            // With autoClose true, closing the TLS socket also closes the tunnel. The handshake
            // runs here so that a failure closes the tunnel before any data is read.
            SSLSocket sslSocket = (SSLSocket) getContext().getSocketFactory().createSocket(socket, targetHost, dataPort, true);
            sslSocket.setUseClientMode(true);
            sslSocket.startHandshake();
            return sslSocket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private Socket openTunnel(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
            socket.setSoTimeout(_timeout_);
            StringBuilder request = new StringBuilder();
            request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(host).append(':').append(port).append("\r\n");
            if (proxyUsername != null) {
                String login = proxyUsername + ":" + (proxyPassword != null ? proxyPassword : "");
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            String statusLine = readLine(in);
            String[] parts = statusLine.split(" ");
            // A status line such as HTTP/1.1 200 Connection established splits to 200 and passes,
            // while HTTP/1.1 407 or a line with no space fails.
            if (parts.length < 2 || !parts[1].startsWith("2")) {
                throw new IOException("HTTP proxy refused the tunnel to " + host + ":" + port + ": " + statusLine);
            }
            while (!readLine(in).isEmpty()) {
                // the proxy's headers end at the first empty line; the tunnel starts after it
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so nothing past the proxy's header block is consumed; a
        // buffered reader could swallow the FTP greeting that follows.
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("HTTP proxy closed the connection");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
