/*
 * Runs a script's FTP or SFTP statement. It evaluates the port, host, action, path, files and
 * connection clauses and collects them as KeyValue pairs. It then builds the FTP or SFTP engine by
 * reflection from the connection interface and that list, and invokes the engine method named by
 * the action. The ResponseObject it returns is stored under the task's variable name. execute
 * reads the clauses from the parse tree and executeUsingExpr reads them from FtpTaskInfo, but both
 * keep the same order: the port comes before the host because the host check needs it, and the
 * action comes before the path because the path check depends on it.
 */
package com.zoho.deluge.statements;

import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ConstantExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.file.File;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v2.core.util.DelugeSecurityUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.workengine.ftp.engine.DelugeFtpEngine;
import com.zoho.workengine.ftp.engine.DelugeSftpEngine;
import com.zoho.workengine.ftp.util.FtpUtil;
import com.zoho.workengine.services.integration.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Each instance is one FTP or SFTP statement, driven either by its statement tree (execute) or by
 * a prebuilt FtpTaskInfo (executeUsingExpr).
 */
public class FtpTask extends Task{
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(FtpTask.class.getName());
	private static final String FTP = "FTP";
	private static final String SFTP = "SFTP";
	/**
	 * Set only by the FtpTaskInfo constructor, and read only by executeUsingExpr.
	 */
	private FtpTaskInfo ftpTaskInfo;

	protected FtpTask() {
		super();
	}

	public FtpTask(String varName, CommonTree taskNode) {
		super(taskNode, varName);	
	}

	/**
	 * Passes no tree to Task, because executeUsingExpr takes every value from ftpTaskInfo instead
	 * of a tree.
	 */
	public FtpTask(FtpTaskInfo ftpTaskInfo, String variableName) {
		super(null, variableName);
		this.ftpTaskInfo = ftpTaskInfo;
	}

	/**
	 * Holds the clauses of one statement as expressions; a null expression means the clause was
	 * absent, and executeUsingExpr then skips it.
	 */
	public static class FtpTaskInfo {
		private boolean isSftp;
		private DelugeExpression hostExpression;
		private DelugeExpression portExpression;
		/**
		 * A plain string that is lowercased at run time and used as the name of the no-argument
		 * engine method to invoke.
		 */
		private String actionType;
		private DelugeExpression pathExpression;
		private DelugeExpression filesExpression;
		private DelugeExpression connectionExpression;

		protected FtpTaskInfo() {}

		public FtpTaskInfo(boolean isSftp, DelugeExpression hostExpression, DelugeExpression portExpression,
				String actionType, DelugeExpression pathExpression, DelugeExpression filesExpression, DelugeExpression connectionExpression ) {
			this.isSftp = isSftp;
			this.hostExpression = hostExpression;
			this.portExpression = portExpression;
			this.actionType = actionType;
			this.pathExpression = pathExpression;
			this.filesExpression = filesExpression;
			this.connectionExpression = connectionExpression;
		}

		public boolean isSftp() {
			return this.isSftp;
		}

		public DelugeExpression getHostExpression() {
			return this.hostExpression;
		}

		public DelugeExpression getPortExpression() {
			return this.portExpression;
		}

		public String getActionType() {
			return this.actionType;
		}

		public DelugeExpression getPathExpression() {
			return this.pathExpression;
		}

		public DelugeExpression getFilesExpression() {
			return this.filesExpression;
		}

		public DelugeExpression getConnectionExpression() {
			return this.connectionExpression;
		}

	}

	@Override 
	public void execute(ExecutionReferencer referencer) {

		String task = FTP;
		String action = null;
		Object returnValue = null;
		ResponseObject responseObject = null;
		List<KeyValue> keyValues = new ArrayList<KeyValue>();
		// Child 0 holds the clauses and child 1 exists only for SFTP; each clause is found by its
		// token type, and only the first child of each type is used.
		CommonTree ftpContentTree = (CommonTree) statementTree.getChild(0);
		CommonTree sftpTree = (CommonTree) statementTree.getChild(1);
		CommonTree hostTree = (CommonTree) ftpContentTree.getFirstChildWithType(311);
		CommonTree portTree = (CommonTree) ftpContentTree.getFirstChildWithType(312);
		CommonTree actionTree = (CommonTree) ftpContentTree.getFirstChildWithType(248);
		CommonTree pathTree = (CommonTree) ftpContentTree.getFirstChildWithType(276);
		CommonTree filesTree = (CommonTree) ftpContentTree.getFirstChildWithType(250);
		CommonTree connectionTree = (CommonTree) ftpContentTree.getFirstChildWithType(60);
		// The default port is 21, or 22 for SFTP; an explicit port clause overrides either, so
		// SFTP with port 2222 sends 2222.
		long port = 21;

		if(sftpTree != null) {
			task = SFTP;
			port = 22;
		}

		// A port pair is added on both branches, so the engine always receives one; the clause
		// node wraps its expression as its first child.
		if(portTree != null) {
			portTree = (CommonTree) portTree.getChild(0);
			port = (Long) evalExpression(portTree, DataTypes.DelugeType.BIGINT, referencer);
			keyValues.add(new KeyValue("port", Long.valueOf(port)));
		}
		else {
			keyValues.add(new KeyValue("port", Long.valueOf(port)));
		}

		if(hostTree != null) {
			hostTree = (CommonTree) hostTree.getChild(0);
			String host = (String) evalExpression(hostTree, DataTypes.DelugeType.STRING, referencer);
			try {
				// The URL is built only to validate the host and port, and its scheme is "ftp"
				// even for SFTP; Math.toIntExact throws ArithmeticException for a port beyond the
				// int range, which this catch does not handle.
				URL url = new URL("ftp",host, Math.toIntExact(port),"/");
				DelugeSecurityUtil.validate(url, false);
			}
			catch(URLConnectionException | MalformedURLException ex) {
				ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[] {ex.getMessage()}, -1);
			}
			keyValues.add(new KeyValue("host", host));
		}

		if(actionTree != null) {
			actionTree = (CommonTree) actionTree.getChild(0);
			// Lowercasing lets "Upload" select "upload", both for the path check below and for the
			// engine method invoked by reflection.
			action = actionTree.getText().toLowerCase();
		}

		if(pathTree != null) {
			pathTree = (CommonTree) pathTree.getChild(0);
			String path = (String) evalExpression(pathTree, DataTypes.DelugeType.STRING, referencer);
			boolean isInvalidPath = false;
			// Only upload and download paths are validated; a path under any other action is added
			// unchecked.
			if("upload".equals(action)) {
				isInvalidPath =  !FtpUtil.uploadPathValidation(path);
			}
			else if("download".equals(action)) {
				isInvalidPath =  !FtpUtil.downloadPathValidation(path);
			}
			if(isInvalidPath) {
				ErrorConstants.fileError(102, "invalidPath", "invalidPath", new String [] {path}, -1);
			}
			keyValues.add(new KeyValue("path", path));
		}

		if(filesTree != null) {
			filesTree = (CommonTree) filesTree.getChild(0);
			// A ResponseObject is turned into a file, and a String is looked up as a stored file
			// under the admin's name with a size limit; any other value is passed to the engine as
			// it is.
			Object val = evalExpression(filesTree, referencer);
			if(val instanceof ResponseObject ) {
				val = ((ResponseObject)val).getValueAsFile();
			}
			else if(val instanceof String) {
				DelugeFileSource delugeFileSource = referencer.getExternal().getDelugeFileSource();
				Map<String, Object> fileDetails = delugeFileSource.getFileOrImageDetailsMapWithSizeRestr((String)val, referencer.getSystemProperties().getAdminName());
				if(delugeFileSource.isFailureStatus(fileDetails)) {
					ErrorConstants.fileError(102,"ftpFilesError", "ftpFilesError", statementTree.getLine());
				}
				// The looked-up bytes and actual file name become a File over an in-memory stream;
				// the checked IOException from the File constructor is rethrown unchecked.
				byte[] bytes = (byte[]) fileDetails.get("filecontent");
				InputStream ipStream = new ByteArrayInputStream(bytes);
				try {
					val = new File((String) fileDetails.get("actualFileName"), ipStream);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			keyValues.add(new KeyValue("files", val));
		}

		if(connectionTree != null) {
			String connectionLinkName=null;
			CommonTree appliedTree = (CommonTree) connectionTree.getChild(0);
			// The applied expression is evaluated even when the branch below takes the node's raw
			// text instead.
			Object connectionValue = connectionTree != null ? evalExpression((CommonTree) connectionTree.getChild(0), referencer) : null;
			// For a node of type 808 the raw text is used with its quotes removed, so "\"myconn\""
			// becomes myconn; otherwise an IConnections gives its link name and any other value is
			// cast to String.
			if(appliedTree.getType() == 808){
				connectionLinkName = appliedTree.getText();
				connectionLinkName = connectionLinkName.replace("\"", "");
			}
			else{
				if(connectionValue == null){
					// connectionLinkName is still null at this point, so the error argument is
					// null.
					ErrorConstants.fileError(102, "internalExcep", "argDataNullError", new String[] {connectionLinkName}, -1);
				}
				if(connectionValue instanceof IConnections){
					connectionLinkName = ((IConnections)connectionValue).getConnectionLinkName();
				}
				else{
					connectionLinkName = (String) connectionValue;
				}
			}
			keyValues.add(new KeyValue("connection", connectionLinkName));

		}

		// Both engine classes must offer a (ConnectionInterface, List) constructor and a public
		// no-argument method named by the action that returns a ResponseObject.
		Class<?> clazz=null;	
		try {

			switch(task) { 
			case FTP: 
				clazz = Class.forName(DelugeFtpEngine.class.getName());
				break; 
			case SFTP:
				clazz = Class.forName(DelugeSftpEngine.class.getName());
				break;
			default:
				break;
			}

			Object object = clazz.getDeclaredConstructor(ConnectionInterface.class, List.class).newInstance(referencer.getConnectionInterface(), keyValues);
			returnValue = clazz.getMethod(action).invoke(object); 
			responseObject = (ResponseObject) returnValue;
		}
		catch(Exception e) {
			Exception ex = e;
			// Exceptions thrown inside the engine method arrive wrapped in
			// InvocationTargetException, and are unwrapped so the logged and reported message is
			// the engine's own.
			if (ex instanceof InvocationTargetException) {
			    ex = (Exception) ((InvocationTargetException) ex).getTargetException();
			}
			LOGGER.log(Level.SEVERE, "Exception occurred while invoking action", ex);
			ErrorConstants.fileError(102, "exeExcep", "exeExcep", new String[]{ex.getMessage()}, statementTree.getLine());
		}

		// If the invocation failed, responseObject is still null and that null is what gets
		// stored.
		getWFResult(referencer).addVariable(variableName, responseObject, null ,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
	}

	/**
	 * Repeats execute step for step, but evaluates the expressions from ftpTaskInfo in a fresh
	 * ExecutionContext and takes error lines from getLineUsingExpr.
	 */
	@Override 
	public void executeUsingExpr(ExecutionReferencer referencer) { 
		String task = FTP;
		String action = null;
		Object returnValue = null;
		ResponseObject responseObject = null;
		List<KeyValue> keyValues = new ArrayList<KeyValue>();

		ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
		long port = 21;

		if(ftpTaskInfo.isSftp()) {
			task = SFTP;
			port = 22;
		}

		if(ftpTaskInfo.getPortExpression() != null) {
			port = (Long) evalExpression(ftpTaskInfo.portExpression, DataTypes.DelugeType.BIGINT, executionContext);
			keyValues.add(new KeyValue("port", Long.valueOf(port)));
		}
		else {
			keyValues.add(new KeyValue("port", Long.valueOf(port)));
		}

		if(ftpTaskInfo.getHostExpression() != null) {
			String host = (String) evalExpression(ftpTaskInfo.getHostExpression(), DataTypes.DelugeType.STRING, executionContext);
			try {
				URL url = new URL("ftp",host, Math.toIntExact(port),"/");
				DelugeSecurityUtil.validate(url, false);
			}
			catch(URLConnectionException | MalformedURLException ex) {
				ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[] {ex.getMessage()}, -1);
			}
			keyValues.add(new KeyValue("host", host));
		}

		if(ftpTaskInfo.getActionType() != null) {
			action = ftpTaskInfo.getActionType().toLowerCase();
		}

		if(ftpTaskInfo.getPathExpression() != null) {
			String path = (String) evalExpression(ftpTaskInfo.getPathExpression(), DataTypes.DelugeType.STRING, executionContext);
			boolean isInvalidPath = false;
			if("upload".equals(action)) {
				isInvalidPath =  !FtpUtil.uploadPathValidation(path);
			}
			else if("download".equals(action)) {
				isInvalidPath =  !FtpUtil.downloadPathValidation(path);
			}
			if(isInvalidPath) {
				ErrorConstants.fileError(102, "invalidPath", "invalidPath", new String [] {path}, -1);
			}
			keyValues.add(new KeyValue("path", path));
		}

		if(ftpTaskInfo.getFilesExpression() != null) {
			Object val = evalExpression(ftpTaskInfo.getFilesExpression(), executionContext);
			if(val instanceof ResponseObject ) {
				val = ((ResponseObject)val).getValueAsFile();
			}
			else if(val instanceof String) {
				DelugeFileSource delugeFileSource = referencer.getExternal().getDelugeFileSource();
				Map<String, Object> fileDetails = delugeFileSource.getFileOrImageDetailsMapWithSizeRestr((String)val, referencer.getSystemProperties().getAdminName());
				if(delugeFileSource.isFailureStatus(fileDetails)) {
					ErrorConstants.fileError(102,"ftpFilesError", "ftpFilesError", getLineUsingExpr());
				}
				byte[] bytes = (byte[]) fileDetails.get("filecontent");
				InputStream ipStream = new ByteArrayInputStream(bytes);
				try {
					val = new File((String) fileDetails.get("actualFileName"), ipStream);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			keyValues.add(new KeyValue("files", val));
		}

		if(ftpTaskInfo.getConnectionExpression() != null) {

			String connectionLinkName = null;
			Object connectionValue = evalExpression(ftpTaskInfo.getConnectionExpression(), executionContext);

			// Mirrors the type-808 case of execute: a constant's string value is used with its
			// quotes removed.
			if(ftpTaskInfo.getConnectionExpression() instanceof ConstantExpression){
				connectionLinkName = connectionValue.toString();
				connectionLinkName = connectionLinkName.replace("\"", "");
			}
			else {
				if(connectionValue == null) {
					ErrorConstants.fileError(102, "internalExcep", "argDataNullError", new String[] {connectionLinkName}, -1);
				}
				if(connectionValue instanceof IConnections) {
					connectionLinkName = ((IConnections)connectionValue).getConnectionLinkName();
				}
				else {
					connectionLinkName = (String) connectionValue;
				}

			}
			keyValues.add(new KeyValue("connection", connectionLinkName));

		}

		Class<?> clazz = null;
		try {
			switch(task) { 
			case FTP: 
				clazz = Class.forName(DelugeFtpEngine.class.getName());
				break; 
			case SFTP:
				clazz = Class.forName(DelugeSftpEngine.class.getName());
				break;
			default:
				break;
			}

			Object object = clazz.getDeclaredConstructor(ConnectionInterface.class, List.class).newInstance(referencer.getConnectionInterface(), keyValues);
			returnValue = clazz.getMethod(action).invoke(object);
			responseObject = (ResponseObject) returnValue;
		}
		catch(Exception e) {
			Exception ex = e;
			if (ex instanceof InvocationTargetException) {
			    ex = (Exception) ((InvocationTargetException) ex).getTargetException();
			}
			LOGGER.log(Level.SEVERE, "Exception occurred while invoking action", ex);
			ErrorConstants.fileError(102, "exeExcep", "exeExcep", new String[]{ex.getMessage()}, getLineUsingExpr());
		}

		// The expression-based counterpart of addVariable; it also stores null when the invocation
		// failed.
		getWFResult(referencer).addVariableUsingExpr(variableName, responseObject, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);

	}

}
