/*
 * Runs one SFTP operation through JSch. The constructor opens a password-authenticated session,
 * optionally through a SOCKS5 proxy, with strict host key checking against a known_hosts file,
 * then opens and connects an sftp channel. download, upload and delete act only when both
 * connectionState and validUser are set, and each closes the channel and session in a finally
 * block. A success returns code 200 with a DelugeFile or a message, a refused login returns
 * invalid user with code 401, and any other failure is thrown.
 */
package com.zoho.deluge.v2.core.statement.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.zoho.deluge.v2.core.config.ProxyConfig;
import com.zoho.deluge.v2.core.exception.FtpException;
import com.zoho.deluge.v2.core.object.DelugeFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelugeSftpEngine {
    private static final Logger LOGGER = Logger.getLogger(DelugeSftpEngine.class.getName());
    // Default timeout: 10 seconds, also the upper bound for any configured timeout
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    /**
     * Assigned inside createSession before connecting, so closeSession can still reach it if a
     * later step fails.
     */
    private Session session;
    private ChannelSftp channelSftp = null;
    private final FtpMetadata ftpMetadata;
    private final int socketTimeoutMillis;
    private boolean connectionState = false;
    private boolean validUser = false;

    public DelugeSftpEngine(FtpMetadata ftpMetadata) {
        this(ftpMetadata, DEFAULT_TIMEOUT_MILLIS);
    }

    public DelugeSftpEngine(FtpMetadata ftpMetadata, int socketTimeoutMillis) {
        this.ftpMetadata = ftpMetadata;
        // Caps the timeout at ten seconds: 20000 becomes 10000, while 5000 stays 5000.
        this.socketTimeoutMillis = Math.min(socketTimeoutMillis, DEFAULT_TIMEOUT_MILLIS);
        try {
            createConnection();
        } catch (Exception e) {
            // Failures other than a refused login reach the caller as SFTP_ERROR carrying the
            // original message.
            throw new FtpException(FtpException.Type.SFTP_ERROR, new Object[]{e.getMessage()});
        }
    }

    private void createConnection() throws JSchException {
        try {
            this.session = createSession();
            // A null session means the login was refused; both flags stay false and each operation
            // answers invalid user.
            if (session != null) {
                this.channelSftp = (ChannelSftp) session.openChannel("sftp");
                channelSftp.connect();
                connectionState = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while creating SFTP connection", e);
            // Releases whatever the failed step had already opened before the exception is
            // rethrown.
            closeSession();
            throw e;
        }
    }

    private Session createSession() throws JSchException {
        try {
            JSch jsch = new JSch();
            // The server's key is checked against the known_hosts file of the setting
            // deluge.sftp.knownHosts (a system property), by default the user's; an unknown or
            // changed key is refused.
            jsch.setKnownHosts(System.getProperty("deluge.sftp.knownHosts", System.getProperty("user.home") + "/.ssh/known_hosts"));
            // Username, password, server and port come straight from the metadata, whose port
            // FtpUtil.getFtpMetadata sets to 22 for SFTP when none is given.
            session = jsch.getSession(ftpMetadata.getUsername(), ftpMetadata.getServer(), ftpMetadata.getPort());
            session.setPassword(ftpMetadata.getPassword());

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);

            // Apply socket timeout to session (affects all channel operations)
            session.setTimeout(socketTimeoutMillis);

            if (ftpMetadata.hasProxy()) {
                ProxyConfig proxy = ftpMetadata.getProxyConfig();
                ProxySOCKS5 sockProxy = new ProxySOCKS5(proxy.getHost(), proxy.getPort());
                sockProxy.setUserPasswd(proxy.getUsername(), proxy.getPassword());
                session.setProxy(sockProxy);
            }
            // Apply socket timeout during connection
            session.connect(socketTimeoutMillis);
            // Reached only after connect returns, so validUser means the server accepted the
            // password.
            validUser = true;
            return session;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while creating SFTP session", e);
            // Only a refused login answers invalid user; any other failure is thrown as an SFTP error.
            if (!String.valueOf(e.getMessage()).startsWith("Auth ")) {
                throw e;
            }
        }
        // Returning null rather than throwing lets the constructor finish, and the operations then
        // report the refused login.
        return null;
    }

    private void closeSession() {
        if (channelSftp != null) {
            // The sftp channel is closed before the session that carries it is disconnected;
            // either may be null when setup stopped early.
            channelSftp.exit();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    // <-------- Major Functions -------->
    public FtpResponseObject download() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            try {
                String fileName = FtpUtil.getFileName(ftpMetadata.getPath());
                // The file is read from this path, and the DelugeFile name is the last element of
                // the same path.
                InputStream inputStream = channelSftp.get(ftpMetadata.getPath());

                // Read stream with size limit to prevent unbounded memory growth
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                long totalRead = 0;
                // The same 5,242,880-byte cap as in the FTPS download: the total is checked before
                // each chunk is buffered, so memory held never exceeds the cap.
                final long MAX_SIZE = 5L * 1024 * 1024;

                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    totalRead += bytesRead;
                    if (totalRead > MAX_SIZE) {
                        throw new FtpException(FtpException.Type.SFTP_ERROR,
                                new Object[]{"File exceeds maximum allowed size of 5MB"});
                    }
                    baos.write(buffer, 0, bytesRead);
                }

                response = new DelugeFile(fileName, baos.toByteArray());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while downloading file from sftp server ::", e);
                throw e;
            } finally {
                this.closeSession();
            }
            // The code is fixed at 200; any failure has already been thrown above rather than
            // reported here.
            return new FtpResponseObject(200, response);
        }
        return FtpUtil.invalidUser(401);
    }

    public FtpResponseObject upload() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            try {
                Object filesObj = ftpMetadata.getFiles();
                if (filesObj == null) {
                    throw new FtpException(FtpException.Type.FTP_FILE_MANDATORY);
                }
                // Joined as in the FTPS upload: /in/ with a.txt gives /in/a.txt, and a null path
                // means the root.
                String path = ftpMetadata.getPath() != null ? ftpMetadata.getPath() : "/";
                DelugeFile file = (DelugeFile) filesObj;

                InputStream inputStream = new ByteArrayInputStream(file.getByte());
                // put throws on failure, so reaching the next line means the upload was accepted.
                channelSftp.put(inputStream, path + file.getFileName());
                response = "File has been uploaded successfully";
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while uploading file to sftp server ::", e);
                throw e;
            } finally {
                this.closeSession();
            }
            return new FtpResponseObject(200, response);
        }
        return FtpUtil.invalidUser(401);
    }

    public FtpResponseObject delete() throws Exception {
        if (this.connectionState && this.validUser) {
            Object response;
            try {
                // rm throws if the server refuses, so the success message is set only after it
                // returns.
                channelSftp.rm(ftpMetadata.getPath());
                response = "File has been Deleted successfully.";
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while deleting file from sftp server ::", e);
                throw e;
            } finally {
                this.closeSession();
            }
            return new FtpResponseObject(200, response);
        }
        return FtpUtil.invalidUser(401);
    }
}
