/*
 * Immutable holder that carries the parsed operands of one FTP or SFTP statement into the
 * FtpStatement constructor. Every reference field may be null under the default qualifier, and the
 * connection name is kept as written, quotes included, until FtpStatement strips them.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.expression.DelugeExpression;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = Nullable.class)
public class FtpStatementConfig {
	public final DelugeExpression host;
	public final DelugeExpression port;
	public final String action;
	public final DelugeExpression path;
	public final DelugeExpression file;
	public final String connectionName;
	public final Integer connectionTokenIndex;
	public final boolean isSftp;
	public final DelugeExpression connectionExpression;

	public FtpStatementConfig(DelugeExpression host, DelugeExpression port, String action, DelugeExpression path,
			DelugeExpression file, String connectionName, Integer connectionTokenIndex, boolean isSftp,
			DelugeExpression connectionExpression) {
		this.host = host;
		this.port = port;
		this.action = action;
		this.path = path;
		this.file = file;
		this.connectionName = connectionName;
		this.connectionTokenIndex = connectionTokenIndex;
		this.isSftp = isSftp;
		this.connectionExpression = connectionExpression;
	}
}
