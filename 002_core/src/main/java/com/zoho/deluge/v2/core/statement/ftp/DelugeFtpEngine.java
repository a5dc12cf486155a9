/*
 * Runs one FTPS operation against the server described by FtpMetadata. The constructor builds a
 * TLSv1.2 FTPSClient, either directly or through a proxy-aware subclass, then connects, logs in
 * and switches the session to protected passive binary transfers. download, upload and delete each
 * require connectionState and validUser, send a single server command, and close the connection in
 * a finally block whatever the outcome. The FtpResponseObject pairs the server reply code with a
 * DelugeFile or a status string; if connecting or login did not succeed, it carries "Invalid user"
 * and the last reply code instead.
 */
package com.zoho.deluge.v2.core.statement.ftp;

import com.zoho.deluge.v2.core.config.ProxyConfig;
import com.zoho.deluge.v2.core.exception.FtpException;
import com.zoho.deluge.v2.core.object.DelugeFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class DelugeFtpEngine {
    private static final Logger LOGGER = Logger.getLogger(DelugeFtpEngine.class.getName());
    // Default timeout: 10 seconds, also the upper bound for any configured timeout
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    private final FtpMetadata ftpMetadata;
    private final int socketTimeoutMillis;
    private FTPSClient ftpsClient;
    /**
     * Set true only after connect, login and session setup all succeed; every operation requires
     * it together with validUser.
     */
    private boolean connectionState = false;
    /**
     * Set inside setConfigurations, so it is true only once login has passed or was skipped for a
     * null username.
     */
    private boolean validUser = false;

    public DelugeFtpEngine(FtpMetadata ftpMetadata) {
        this(ftpMetadata, DEFAULT_TIMEOUT_MILLIS);
    }

    public DelugeFtpEngine(FtpMetadata ftpMetadata, int socketTimeoutMillis) {
        this.ftpMetadata = ftpMetadata;
        // Caps the timeout at the default: a request of 30000 becomes 10000, while 5000 stays
        // 5000.
        this.socketTimeoutMillis = Math.min(socketTimeoutMillis, DEFAULT_TIMEOUT_MILLIS);
        // Any failure in client setup or connection, including the exception rethrown by connect,
        // reaches the caller as an FTP_ERROR FtpException holding only the original message; a
        // refused login does not throw here and is reported later by the operations.
        try {
            setFtpConfig();
            connect();
        } catch (Exception e) {
            throw new FtpException(FtpException.Type.FTP_ERROR, new Object[]{e.getMessage()});
        }
    }

    private void setFtpConfig() throws Exception {
        SSLContext context = getContext("TLSv1.2");
        if (ftpMetadata.hasProxy()) {
            ProxyConfig proxy = ftpMetadata.getProxyConfig();
            // The proxy client receives the same SSL context, so the TLS settings are the same
            // with or without a proxy.
            ftpsClient = new DelugeFTPSHttpClient(proxy.getHost(), proxy.getPort(),
                    proxy.getUsername(), proxy.getPassword(), context);
        } else {
            ftpsClient = new FTPSClient(context);
        }
        // Makes the client check that the server certificate matches the host it connects to.
        ftpsClient.setEndpointCheckingEnabled(true);
        // Set timeout for data connection sockets
        ftpsClient.setDataTimeout(socketTimeoutMillis);
        // Set connect timeout (affects initial connection establishment)
        ftpsClient.setConnectTimeout(socketTimeoutMillis);
        // Set default timeout for socket reads/writes on control connection
        ftpsClient.setDefaultTimeout(socketTimeoutMillis);
    }

    private void connect() throws IOException {
        try {
            ftpsClient.connect(ftpMetadata.getServer(), ftpMetadata.getPort());
            // A failed connect returns without throwing and leaves connectionState false, so later
            // operations answer with the invalid-user response.
            if (!ftpsClient.isConnected()) {
                LOGGER.log(Level.SEVERE, "Failed to connect with FTP server. Reply : {0}",
                        ftpsClient.getReplyString());
                return;
            }
            // A null username skips the login command and counts as success, so setup continues
            // without sending credentials.
            boolean loginSuccessful = ftpMetadata.getUsername() == null
                    || ftpsClient.login(ftpMetadata.getUsername(), ftpMetadata.getPassword());
            if (!loginSuccessful) {
                LOGGER.log(Level.SEVERE, "Login Failed.. Reply : {0}", ftpsClient.getReplyString());
                ftpsClient.disconnect();
                return;
            }
            setConfigurations();
            this.connectionState = true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while connecting to FTP server:", ex);
            // The socket is closed before the exception is rethrown, so the constructor's wrapping
            // never leaves an open connection behind.
            this.disConnect();
            throw ex;
        }
    }

    private void setConfigurations() throws IOException {
        validUser = true;
        ftpsClient.setEnabledSessionCreation(true);
        ftpsClient.setUseEPSVwithIPv4(true);
        // PBSZ 0 followed by PROT P asks the server to protect the data channel with TLS as well;
        // both are sent after login, and the passive mode and binary type set here apply to every
        // later transfer, so file bytes are not altered by text line-ending conversion.
        ftpsClient.execPBSZ(0);
        ftpsClient.execPROT("P");
        ftpsClient.enterLocalPassiveMode();
        ftpsClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    private void disConnect() {
        try {
            if (ftpsClient.isConnected()) {
                try {
                    // The finally block closes the socket even if logout fails; an IOException is
                    // only logged, so disConnect never throws.
                    ftpsClient.logout();
                } finally {
                    ftpsClient.disconnect();
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while disconnecting ftp server ::", e);
        }
    }

    // <-------- Major Functions -------->
    public FtpResponseObject download() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            int replyCode;
            // Yields null when the server refuses to open the transfer; try-with-resources closes
            // the stream before the finally block disconnects.
            try (InputStream inputStream = ftpsClient.retrieveFileStream(ftpMetadata.getPath())) {
                if (inputStream != null) {
                    // Read stream with size limit to prevent unbounded memory growth
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    long totalRead = 0;
                    // The limit is 5,242,880 bytes: a file of exactly that size is accepted, but
                    // one more byte throws before the chunk that crosses the limit is buffered.
                    final long MAX_SIZE = 5L * 1024 * 1024;

                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        totalRead += bytesRead;
                        if (totalRead > MAX_SIZE) {
                            throw new FtpException(FtpException.Type.FTP_ERROR,
                                    new Object[]{"File exceeds maximum allowed size of 5MB"});
                        }
                        baos.write(buffer, 0, bytesRead);
                    }

                    String fileName = FtpUtil.getFileName(ftpMetadata.getPath());
                    response = new DelugeFile(fileName, baos.toByteArray());
                } else {
                    // A refused retrieval is reported as a string in the response rather than as
                    // an exception.
                    response = "Failed to retrieve the file. Server reply: " + ftpsClient.getReplyString();
                }
                replyCode = ftpsClient.getReplyCode();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while downloading file from ftp server ::", e);
                throw e;
            } finally {
                this.disConnect();
            }
            return new FtpResponseObject(replyCode, response);
        }
        // Reached when connection or login did not succeed; the reply code is the last one the
        // server sent.
        return FtpUtil.invalidUser(ftpsClient.getReplyCode());
    }

    public FtpResponseObject upload() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            int replyCode;
            try {
                Object filesObj = ftpMetadata.getFiles();
                if (filesObj == null) {
                    throw new FtpException(FtpException.Type.FTP_FILE_MANDATORY);
                }
                // A null path uploads into the root; the path is joined to the file name with no
                // separator added, so /in/ with a.txt stores /in/a.txt.
                String path = ftpMetadata.getPath() != null ? ftpMetadata.getPath() : "/";
                // The files value must be a DelugeFile; any other type throws ClassCastException,
                // which is logged and rethrown.
                DelugeFile file = (DelugeFile) filesObj;

                InputStream inputStream = new ByteArrayInputStream(file.getByte());

                // storeFile returns false instead of throwing when the server rejects the
                // transfer, which selects the failure message.
                if (ftpsClient.storeFile((path + file.getFileName()), inputStream)) {
                    response = "File has been uploaded successfully. Server reply: " + ftpsClient.getReplyString();
                } else {
                    response = "Failed to upload the file. Server reply: " + ftpsClient.getReplyString();
                }
                replyCode = ftpsClient.getReplyCode();

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while uploading file to ftp server ::", e);
                throw e;
            } finally {
                this.disConnect();
            }
            return new FtpResponseObject(replyCode, response);
        }
        return FtpUtil.invalidUser(ftpsClient.getReplyCode());
    }

    public FtpResponseObject delete() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            int replyCode;
            try {
                // deleteFile's boolean result picks the message; the reply code is read afterwards
                // in both cases.
                if (ftpsClient.deleteFile(ftpMetadata.getPath()))
                    response = "File has been Deleted successfully. Server reply: " + ftpsClient.getReplyString();
                else
                    response = "Failed to delete the file. Server reply: " + ftpsClient.getReplyString();
                replyCode = ftpsClient.getReplyCode();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while deleting file from ftp server ::", e);
                throw e;
            } finally {
                this.disConnect();
            }
            return new FtpResponseObject(replyCode, response);
        }
        return FtpUtil.invalidUser(ftpsClient.getReplyCode());
    }

    private SSLContext getContext(String protocol) {
        try {
            SSLContext context = SSLContext.getInstance(protocol);
            // Default key and trust managers, so server certificates are validated
            context.init(null, null, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new FtpException(FtpException.Type.FTP_ERROR, new Object[]{e.getMessage()});
        }
    }

}
