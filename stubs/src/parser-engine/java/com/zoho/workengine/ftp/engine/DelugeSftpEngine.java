// Stand-in for the platform's SFTP engine: runs upload, download and delete over SFTP through jsch.
package com.zoho.workengine.ftp.engine;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.workengine.ftp.util.FtpUtil;
import com.zoho.workengine.services.integration.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class DelugeSftpEngine extends FileTransferEngine {

	private static final int OK = 0;

	/** Without credentials from the connection interface the login is as user "anonymous" with no password. */
	public DelugeSftpEngine(ConnectionInterface connectionInterface, List<KeyValue> keyValues) {
		super(connectionInterface, keyValues);
	}

	@Override
	ResponseObject store(byte[] bytes, String target) throws IOException {
		return run(channel -> {
			channel.put(new ByteArrayInputStream(bytes), target);
			return FtpUtil.result(OK, "File has been uploaded successfully.");
		});
	}

	public ResponseObject download() throws IOException {
		String path = String.valueOf(values.get("path"));
		return run(channel -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			channel.get(path, new DelugeFtpEngine.LimitedOutputStream(out, MAX_DOWNLOAD));
			return FtpUtil.result(OK, new File(FtpUtil.fileName(path), out.toByteArray()));
		});
	}

	public ResponseObject delete() throws IOException {
		String path = String.valueOf(values.get("path"));
		return run(channel -> {
			channel.rm(path);
			return FtpUtil.result(OK, "File has been deleted successfully.");
		});
	}

	private interface Action {
		ResponseObject run(ChannelSftp channel) throws SftpException, IOException;
	}

	/** Runs the action in one session; a failure of the server answers its status and message. */
	private ResponseObject run(Action action) throws IOException {
		Session session = null;
		ChannelSftp channel = null;
		try {
			Object port = values.get("port");
			JSch jsch = new JSch();
			// hosts are checked against the known_hosts file of the setting deluge.sftp.knownHosts (a system
			// property), by default the user's; an unknown host is refused
			java.io.File knownHosts = new java.io.File(System.getProperty("deluge.sftp.knownHosts", System.getProperty("user.home") + "/.ssh/known_hosts"));
			if (knownHosts.isFile()) {
				jsch.setKnownHosts(knownHosts.getPath());
			}
			session = jsch.getSession("anonymous", String.valueOf(values.get("host")), port instanceof Number ? ((Number) port).intValue() : 22);
			session.setPassword("");
			session.connect(TIMEOUT_MILLIS);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT_MILLIS);
			return action.run(channel);
		} catch (SftpException e) {
			return FtpUtil.result(e.id, e.getMessage());
		} catch (JSchException e) {
			throw new IOException("SFTP connection failed: " + e.getMessage(), e);
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}
}
