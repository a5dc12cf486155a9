/*
 * Pairs each kind of connector-backed statement with a display label and, for the FTP, SFTP and
 * vault kinds only, a lowercase connector name; every other constant carries null, so callers of
 * getConnectorName must handle a null result.
 */
package com.zoho.deluge.connections;

public enum ConnectorStatementType {

    FTP_CONNECTOR("FTP Task","ftp"),
    SFTP_CONNECTOR("SFTP Task","sftp"),
    VAULT_CONNECTOR("Vault Task", "vault"),
    INVOKE_URL_TASK("InvokeUrl Task", null),
    INVOKE_URL_API("InvokeUrl Api", null),
    INVOKE_API_TASK("InvokeApi Task", null),
    INVOKE_ACTION("Invoke Action", null),
    INTEGRATION_TASK("Integration Task", null),
    INVOKE_INTEGRATION_TASK("InvokeIntegration Task", null),
    SEND_SMS("Send SMS Task", null),
    SEND_MAIL("Send Mail", null),
    CONNECTION_API("Connection Api", null),
    DEFAULT_CONNECTOR("Default Task",null);

    /**
     * Both fields are set once by the constructor and read back through the two getters below.
     */
    String statementType;

    String connectorName;

    ConnectorStatementType(String statementType, String connectorName){
        this.statementType = statementType;
        this.connectorName = connectorName;
    }
    public String getStatementType() {
        return statementType;
    }

    public String getConnectorName() {
        return connectorName;
    }
}
