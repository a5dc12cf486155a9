/*
 * Runs one script statement that moves a file over FTP or SFTP, and checks that statement before
 * it runs. validateExpression checks the operand types, which operands each action needs, a
 * constant port against the allowed values, and a literal connection name against the connection
 * interface. It then declares the result as a generic object for the target variable. execute
 * evaluates host, port, path and file, checks the host and path, and resolves optional connection
 * credentials and a proxy into an FtpMetadata for the FTP or SFTP engine picked by isSftp. The
 * transfer time is charged to the shared UsageHolder socket budget, and the response is stored in
 * the target variable when one is set.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.config.ProxyConfig;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.http.HttpResponse;
import com.zoho.deluge.v2.core.exception.FtpException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeCustomObject;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;
import com.zoho.deluge.v2.core.statement.ftp.DelugeFtpEngine;
import com.zoho.deluge.v2.core.statement.ftp.DelugeSftpEngine;
import com.zoho.deluge.v2.core.statement.ftp.FtpMetadata;
import com.zoho.deluge.v2.core.statement.ftp.FtpResponseObject;
import com.zoho.deluge.v2.core.statement.ftp.FtpUtil;
import com.zoho.deluge.v2.core.util.DelugeSecurityUtil;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;
import org.json.JSONObject;

@DefaultQualifier(value = NonNull.class)
public class FtpStatement implements DelugeStatement {

    private static final Logger LOGGER = Logger.getLogger(FtpStatement.class.getName());
    /**
     * Required by validateExpression, and evaluated to text at run time.
     */
    private final DelugeExpression host;
    private final @Nullable DelugeExpression port;
    /**
     * Matched case-insensitively against upload, download and delete in both validation and
     * execution.
     */
    private final String action;
    private final @Nullable DelugeExpression path;
    private final @Nullable DelugeExpression file;
    private final @Nullable String connection;
    /**
     * Target variable for the transfer's response; when null, execute discards the response.
     */
    private final String @Nullable [] variablePath;
    private final Range range;
    private final boolean isSftp;
    /**
     * Token position of a literal connection name, stored in the validation details together with
     * the resolved connection id; it is transient, so it is not kept when the statement is
     * serialized.
     */
    private transient @Nullable Integer connectionTokenIndex;
    /**
     * Connection name given as an expression and evaluated at run time; it is used only when no
     * literal connection name is set.
     */
    private final @Nullable DelugeExpression connectionExpression;

    public FtpStatement(String @Nullable [] variablePath, FtpStatementConfig config, Range range) {
        this.variablePath = variablePath;
        this.host = config.host;
        this.port = config.port;
        this.action = config.action;
        this.path = config.path;
        this.file = config.file;
        // A literal connection name is stored with its quotes removed, so
        // validateConnectionLinkName and getAuthDetails receive the bare name.
        this.connection = config.connectionName != null ? DelugeObjectUtil.unQouteString(config.connectionName) : null;
        this.connectionExpression = config.connectionExpression;
        this.connectionTokenIndex = config.connectionTokenIndex;
        this.isSftp = config.isSftp;
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

	public boolean isSftp() {
        return isSftp;
    }

    public @Nullable DelugeExpression getHost() {
        return host;
    }

    public @Nullable DelugeExpression getPort() {
        return port;
    }

    public @Nullable String getAction() {
        return action;
    }

    public @Nullable DelugeExpression getPath() {
        return path;
    }

    public @Nullable DelugeExpression getFile() {
        return file;
    }

    public @Nullable String getConnection() {
        return connection;
    }

    public String @Nullable [] getVariablePath() {
        return variablePath;
    }



    /**
     * Returns null on every path that doesn't throw; the transfer result reaches the script only
     * through the variable named by variablePath.
     */
    @Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        FtpResponseObject result;
        try {
            // The remaining socket-time budget is checked before any operand is evaluated and is
            // also passed to the engine as its time limit, so a spent budget fails at once with
            // FTP_IO_SOCKET_TIME_EXCEEDED.
            int remainingSocketTime = UsageHolder.getInstance().getRemainingIOSocketTimeInMillis();
            if(remainingSocketTime <= 0) {
                throw new FtpException(FtpException.Type.FTP_IO_SOCKET_TIME_EXCEEDED, range);
            }
            long ioStartNanos = System.nanoTime();
            String hostValue = null;
            // The default port depends on the protocol, 21 for FTP and 22 for SFTP, and an
            // explicit port expression overrides either one.
            String portValue = "21";
            String pathValue = null;
            Object fileValue = null;
            if (isSftp) {
                portValue = "22";
            }
            if (host != null) {
                hostValue = host.execute(executionDetails, engineSet).getTextValue();
            }
            if (port != null) {
                portValue = port.execute(executionDetails, engineSet).getTextValue();
            }
            if (path != null) {
                pathValue = path.execute(executionDetails, engineSet).getTextValue();
            }
            if (file != null) {
                DelugeObject fileObj = file.execute(executionDetails, engineSet);
                // A custom object is unwrapped to its inner value, so FtpUtil gets the underlying
                // file or text; if the inner value is null, the wrapper itself is passed on.
                if (fileObj instanceof DelugeCustomObject) {
                    DelugeObject innerValue = ((DelugeCustomObject) fileObj).getValue();
                    fileValue = (innerValue != null) ? innerValue : fileObj;
                } else {
                    fileValue = fileObj;
                }
            }
            if (hostValue != null) {
                try {
                    // The URL is built only for the security check. A non-numeric port makes
                    // parseLong throw NumberFormatException, which this catch does not take, so it
                    // ends in the generic FTP_ERROR or SFTP_ERROR branch below. A value beyond int
                    // range makes toIntExact throw ArithmeticException instead.
                    URL url = new URL("ftp", hostValue, Math.toIntExact(Long.parseLong(portValue)), "/");
                    DelugeSecurityUtil.validate(url, false);
                } catch (URLConnectionException | MalformedURLException e) {
                    throw new FtpException(FtpException.Type.FTP_HOST_INVALID, new Object[]{hostValue}, range);
                }
            }
            // The path rule depends on the action: upload and download each use their own FtpUtil
            // check, and any other action skips the check.
            if(pathValue != null) {
                if("upload".equalsIgnoreCase(this.action)) {
                    if (!FtpUtil.uploadPathValidation(pathValue)) {
                        throw new FtpException(FtpException.Type.FTP_INVALID_PATH, new Object[]{pathValue}, range);
                    }
                } else if("download".equalsIgnoreCase(this.action)) {
                    if (!FtpUtil.downloadPathValidation(pathValue)) {
                        throw new FtpException(FtpException.Type.FTP_INVALID_PATH, new Object[]{pathValue}, range);
                    }
                }
            }

            String connectionLinkName = connection;

            // A literal connection name takes precedence; the expression is evaluated only when no
            // literal was given, and a null result stops with FTP_CONNECTION_NULL.
            if(connectionLinkName == null && connectionExpression != null) {
                DelugeObject connValue = connectionExpression.execute(executionDetails, engineSet);
                if (connValue == null || connValue == DelugeObject.NULL) {
                    throw new FtpException(FtpException.Type.FTP_CONNECTION_NULL, range);
                }
                connectionLinkName = connValue.getTextValue();
            }
            FtpMetadata ftpMetadata;
            if (connectionLinkName != null) {
                ConnectionInterface connectionInterface = engineSet.getExpressionEngine().getConnectionInterface();
                String connectorType = isSftp ? "SFTP" : "FTP";
                // The connector type asks the connection interface for credentials of the matching
                // protocol.
                JSONObject authResponse = connectionInterface.getAuthDetails(connectionLinkName, connectorType);

                // getFtpCredentials returns null when the response lacks connectionDetails or
                // connectionAuth, and in that case both username and password go to FtpUtil as
                // null.
                Map<String, String> credentials = getFtpCredentials(authResponse);
                String username = credentials != null ? credentials.get("userName") : null;
                String password = credentials != null ? credentials.get("password") : null;
                ftpMetadata = FtpUtil.getFtpMetadata(hostValue, portValue, pathValue, fileValue, isSftp, username, password);
            } else {
                ftpMetadata = FtpUtil.getFtpMetadata(hostValue, portValue, pathValue, fileValue, isSftp);
            }
            // SFTP uses the client's external SOCKS proxy and FTP uses its FTP proxy; when none is
            // configured, no proxy is set on the metadata here.
            ProxyConfig proxy;
            if (isSftp) {
                proxy = engineSet.getExpressionEngine().getClientInterface().getExternalSockProxy();
            } else {
                proxy = engineSet.getExpressionEngine().getClientInterface().getFtpProxy();
            }

            if (proxy != null) {
                ftpMetadata.setProxyConfig(proxy);
            }

            if (isSftp) {
                // Both engines use the same dispatch: upload and delete are matched
                // case-insensitively, and any other action, including download, runs download.
                DelugeSftpEngine sftpEngine = new DelugeSftpEngine(ftpMetadata, remainingSocketTime);
                if ("upload".equalsIgnoreCase(action)) {
                    result = sftpEngine.upload();
                } else if ("delete".equalsIgnoreCase(action)) {
                    result = sftpEngine.delete();
                } else {
                    result = sftpEngine.download();
                }
            } else {
                DelugeFtpEngine ftpEngine = new DelugeFtpEngine(ftpMetadata, remainingSocketTime);
                if ("upload".equalsIgnoreCase(action)) {
                    result = ftpEngine.upload();
                } else if ("delete".equalsIgnoreCase(action)) {
                    result = ftpEngine.delete();
                } else {
                    result = ftpEngine.download();
                }
            }

            // This is reached only when the transfer returns normally, so time spent in a transfer
            // that throws is not added to the socket budget.
            long ioElapsedNanos = System.nanoTime() - ioStartNanos;
            UsageHolder.getInstance().addIOSocketTimeUsedNanos(ioElapsedNanos);

            if (variablePath != null) {
                Object responseData = result.getResponse();
                DelugeObject resultObject;
                // A downloaded file is stored as it is. Any other non-null response is converted
                // to a script value, and a null or unconvertible response becomes the script NULL.
                if (responseData instanceof DelugeFile) {
                    resultObject = (DelugeFile) responseData;
                } else if (responseData != null) {
                    resultObject = DelugeText.getValueFromJavaObject(responseData);
                    if (resultObject == null) {
                        resultObject = DelugeObject.NULL;
                    }
                } else {
                    resultObject = DelugeObject.NULL;
                }
                engineSet.getExpressionEngine().setVariableValue(variablePath, resultObject);
            }

        } catch (SuperDelugeException e) {
            // Script exceptions, including the FtpExceptions raised above, pass through unchanged
            // so that their type and range are kept.
            throw e;
        } catch (NullPointerException exception) {
            // Null pointer failures are logged with their stack trace before being wrapped, while
            // other exceptions are only wrapped with their message.
            LOGGER.log(Level.SEVERE, "NullPointerException while executing FTP/SFTP task", exception);
            FtpException.Type npeErrorType = isSftp ? FtpException.Type.SFTP_ERROR : FtpException.Type.FTP_ERROR;
            throw new FtpException(npeErrorType, new Object[] { exception.getMessage() }, range);
        } catch (Exception e) {
            FtpException.Type errorType = isSftp ? FtpException.Type.SFTP_ERROR : FtpException.Type.FTP_ERROR;
            throw new FtpException(errorType, new Object[] { e.getMessage() }, range);
        }
        return null;

    }

    /**
     * The checks run in a fixed order and the first failure throws, so a script with several
     * problems reports only the earliest one: host, action, delete, port, path, file, per-action
     * operands, then connection.
     */
    @Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        if (host == null) {
            throw new FtpException(FtpException.Type.FTP_HOST_MANDATORY, range);
        }

        Set<Class<? extends DelugeObject>> hostType = host.validateExpression(statementFactory, vd);
        // An operand whose possible types include the generic DelugeObject passes, as does one
        // that can be text; port, path, file and connection use the same pattern with their own
        // accepted types.
        if (!hostType.contains(DelugeText.class) && !hostType.contains(DelugeObject.class)) {
            throw new FtpException(FtpException.Type.FTP_HOST_TYPE_MISMATCH, host.getRange());
        }

        // Validate Action
        if (action == null) {
            throw new FtpException(FtpException.Type.FTP_ACTION_MANDATORY, range);
        }

        // Delete is not supported in FTP/SFTP
        if ("delete".equalsIgnoreCase(action)) {
            throw new FtpException(FtpException.Type.FTP_DELETE_ACTION_NOT_SUPPORTED, range);
        }

        // Validate Port
        if (port != null) {
            Set<Class<? extends DelugeObject>> portType = port.validateExpression(statementFactory, vd);
            if (!portType.contains(DelugeNumber.class) && !portType.contains(DelugeObject.class)) {
                throw new FtpException(FtpException.Type.FTP_PORT_TYPE_MISMATCH, port.getRange());
            }

            // Only a literal port is range-checked here; a port computed at run time skips this
            // check. Allowed values are 21, 22 and 1025 to 65534, so 2121 passes, while 80 or
            // 65535 throws FTP_PORT_RESTRICTED.
            if (port instanceof ConstantExpression) {
                ConstantExpression constantExpr = (ConstantExpression) port;
                String portText = constantExpr.execute(new ExecutionDetails(), statementFactory.getEngineSet()).getTextValue();
                // Text that is not an integer makes parseLong throw NumberFormatException, which
                // is not turned into an FtpException here.
                long portNumber = Long.parseLong(portText);
                if (portNumber != 21 && portNumber != 22 && (portNumber < 1025 || portNumber > 65534)) {
                    throw new FtpException(FtpException.Type.FTP_PORT_RESTRICTED, port.getRange());
                }
            }
        }
        if (path != null) {
            Set<Class<? extends DelugeObject>> pathType = path.validateExpression(statementFactory, vd);
            if (!pathType.contains(DelugeText.class) && !pathType.contains(DelugeObject.class)) {
                throw new FtpException(FtpException.Type.FTP_PATH_TYPE_MISMATCH, path.getRange());
            }
        }
        if (file != null) {
            Set<Class<? extends DelugeObject>> fileType = file.validateExpression(statementFactory, vd);
            // A file operand may be a file, text, list, map, HTTP response or generic object.
            if (!fileType.contains(DelugeFile.class) && !fileType.contains(DelugeText.class)
                    && !fileType.contains(DelugeArrayList.class) && !fileType.contains(DelugeHashMap.class)
                    && !fileType.contains(DelugeObject.class) && !fileType.contains(HttpResponse.class)) {
                throw new FtpException(FtpException.Type.FTP_FILE_TYPE_MISMATCH, file.getRange());
            }
        }

        // Validate required params for download and upload actions
        if ("download".equalsIgnoreCase(action)) {
            if (path == null) {
                throw new FtpException(FtpException.Type.FTP_PATH_MANDATORY, range);
            }
            // Download takes its target from the path alone and rejects a file operand; upload
            // requires a file, while its path stays optional at this stage.
            if (file != null) {
                throw new FtpException(FtpException.Type.FTP_FILE_NOT_SUPPORTED_DOWNLOAD, range);
            }
        } else if ("upload".equalsIgnoreCase(action)) {
            if (file == null) {
                throw new FtpException(FtpException.Type.FTP_FILE_MANDATORY, range);
            }
        }

        // FTP Connectivity Validation
        if (connectionTokenIndex != null && connection != null) {
            ConnectionInterface connectionInterface = statementFactory.getEngineSet().getExpressionEngine().getConnectionInterface();
            try {
                Long connectionId = connectionInterface.validateConnectionLinkName(connection);
                assert connectionId != null;
                vd.setConnectionContext(connectionId, connectionTokenIndex);
            } catch (FtpException ftpEx) {
                throw ftpEx;
            } catch (Exception e) {
                // Any lookup failure other than an FtpException is reported as
                // FTP_CONNECTION_NOT_EXISTS with the connection name.
                throw new FtpException(FtpException.Type.FTP_CONNECTION_NOT_EXISTS, new Object[]{connection}, range);
            }
        } else if (connectionExpression != null) {
            Set<Class<? extends DelugeObject>> connType = connectionExpression.validateExpression(statementFactory, vd);
            if (!connType.contains(DelugeText.class) && !connType.contains(DelugeObject.class)) {
                throw new FtpException(FtpException.Type.FTP_CONNECTION_INVALID, new Object[]{"connection value must be a String"}, range);
            }
        }


        // The result is typed as a generic object because execute may store either a file or a
        // converted value, and the same set is registered for the target variable so that later
        // uses are checked against it.
        Set<Class<? extends DelugeObject>> returnClasses = new HashSet<>();
        returnClasses.add(DelugeObject.class);
        if (variablePath != null) {
            statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(variablePath, returnClasses);
        }
        return returnClasses;
    }


    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitFtpStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformFtpStatement(this);
    }

    /**
     * Reads userName and password from connectionDetails.connectionAuth, using an empty string for
     * either field when it is missing. Returns null when either nesting level is absent. Any JSON
     * failure, such as a key holding a non-object, is logged and rethrown as
     * FTP_CREDENTIALS_FAILED.
     */
    public Map<String, String> getFtpCredentials(JSONObject authResponse) {
        try {
            if (authResponse == null || !authResponse.has("connectionDetails")) {
                return null;
            }

            JSONObject connectionDetails = authResponse.getJSONObject("connectionDetails");
            if (!connectionDetails.has("connectionAuth")) {
                return null;
            }

            JSONObject authDetails = connectionDetails.getJSONObject("connectionAuth");

            Map<String, String> credentials = new HashMap<>();
            String username = authDetails.optString("userName", authDetails.optString("userName", ""));
            credentials.put("userName", username);
            credentials.put("password", authDetails.optString("password", ""));

            return credentials;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "----getFtpCredentials Exception----------->", e);
            throw new FtpException(FtpException.Type.FTP_CREDENTIALS_FAILED, range);
        }
    }
}
