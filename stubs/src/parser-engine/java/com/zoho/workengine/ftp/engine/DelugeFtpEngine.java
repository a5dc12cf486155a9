// Stand-in for the platform's FTP engine: runs upload, download and delete over FTP with explicit TLS through commons-net.
package com.zoho.workengine.ftp.engine;

import com.zoho.deluge.file.File;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.workengine.ftp.util.FtpUtil;
import com.zoho.workengine.services.integration.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class DelugeFtpEngine extends FileTransferEngine {

	public DelugeFtpEngine(ConnectionInterface connectionInterface, List<KeyValue> keyValues) {
		super(connectionInterface, keyValues);
	}

	@Override
	ResponseObject store(byte[] bytes, String target) throws IOException {
		FTPSClient client = connect();
		try {
			boolean stored = client.storeFile(target, new ByteArrayInputStream(bytes));
			return FtpUtil.result(client.getReplyCode(), (stored ? "File has been uploaded successfully. " : "Failed to upload the file. ") + "Server reply: " + client.getReplyString().trim());
		} finally {
			disconnect(client);
		}
	}

	/** The response holds the file, or the server's reply when the file could not be read. */
	public ResponseObject download() throws IOException {
		String path = String.valueOf(values.get("path"));
		FTPSClient client = connect();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean read = client.retrieveFile(path, new LimitedOutputStream(out, MAX_DOWNLOAD));
			return FtpUtil.result(client.getReplyCode(), read ? new File(FtpUtil.fileName(path), out.toByteArray()) : "Failed to retrieve the file. Server reply: " + client.getReplyString().trim());
		} finally {
			disconnect(client);
		}
	}

	public ResponseObject delete() throws IOException {
		String path = String.valueOf(values.get("path"));
		FTPSClient client = connect();
		try {
			boolean deleted = client.deleteFile(path);
			return FtpUtil.result(client.getReplyCode(), (deleted ? "File has been deleted successfully. " : "Failed to delete the file. ") + "Server reply: " + client.getReplyString().trim());
		} finally {
			disconnect(client);
		}
	}

	private FTPSClient connect() throws IOException {
		FTPSClient client = new FTPSClient(false);
		client.setConnectTimeout(TIMEOUT_MILLIS);
		client.setDefaultTimeout(TIMEOUT_MILLIS);
		client.setDataTimeout(java.time.Duration.ofMillis(TIMEOUT_MILLIS));
		Object port = values.get("port");
		client.connect(String.valueOf(values.get("host")), port instanceof Number ? ((Number) port).intValue() : 21);
		if (!client.login("anonymous", "")) {
			String reply = client.getReplyString();
			disconnect(client);
			throw new IOException("Login failed: " + reply);
		}
		client.execPBSZ(0);
		client.execPROT("P");
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	private static void disconnect(FTPSClient client) {
		try {
			if (client.isConnected()) {
				client.logout();
				client.disconnect();
			}
		} catch (IOException e) {
			// the action is over
		}
	}

	/** Fails once more than the limit was written. */
	static final class LimitedOutputStream extends java.io.FilterOutputStream {
		private final int limit;
		private int written;

		LimitedOutputStream(java.io.OutputStream out, int limit) {
			super(out);
			this.limit = limit;
		}

		@Override
		public void write(int b) throws IOException {
			count(1);
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			count(len);
			out.write(b, off, len);
		}

		private void count(int length) throws IOException {
			written += length;
			if (written > limit) {
				throw new IOException("File exceeds " + limit + " bytes");
			}
		}
	}
}
