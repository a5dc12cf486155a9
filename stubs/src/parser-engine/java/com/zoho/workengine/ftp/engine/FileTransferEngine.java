// Stand-in for the part the platform's FTP and SFTP engines share: the action arguments, the connection interface and the upload's file and folder.
// Compiled with 001_deluge (see its pom), whose ftp task builds the engines with its connection interface and reads their ResponseObject.
package com.zoho.workengine.ftp.engine;

import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.workengine.ftp.util.FtpUtil;
import com.zoho.workengine.services.integration.HttpSupport;
import com.zoho.workengine.services.integration.KeyValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

abstract class FileTransferEngine {

	static final int TIMEOUT_MILLIS = 10000;
	/** Largest file a download reads: 5 MB. */
	static final int MAX_DOWNLOAD = 5 * 1024 * 1024;

	private final ConnectionInterface connectionInterface;
	final Map<String, Object> values;

	/**
	 * The arguments under "host", "port", "path", "files" and "connection". The connection interface is the
	 * engine's; without credentials from it the login is anonymous.
	 */
	FileTransferEngine(ConnectionInterface connectionInterface, List<KeyValue> keyValues) {
		this.connectionInterface = connectionInterface;
		this.values = FtpUtil.toMap(keyValues);
	}

	/** Stores the "files" argument in the folder under "path", "/" when that is empty. */
	public ResponseObject upload() throws IOException {
		Object file = values.get("files");
		byte[] bytes = HttpSupport.fileBytes(file);
		if (bytes == null) {
			throw new IOException("No file to upload");
		}
		String folder = values.get("path") == null || String.valueOf(values.get("path")).isEmpty() ? "/" : String.valueOf(values.get("path"));
		return store(bytes, folder + HttpSupport.fileName(file));
	}

	/** Writes the bytes to the target path on the server and answers the action's result. */
	abstract ResponseObject store(byte[] bytes, String target) throws IOException;

	public ConnectionInterface getConnectionInterface() {
		return connectionInterface;
	}
}
