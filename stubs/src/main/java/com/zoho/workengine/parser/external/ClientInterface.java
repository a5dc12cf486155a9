// Stand-in for the script parser's host callback: what validation and script generation ask of the host product (features, services, ids, custom statements); the host implements it.
package com.zoho.workengine.parser.external;

import java.util.Collection;

import org.antlr.runtime.tree.CommonTree;

import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

/**
 * Parameters and results that are types of the script engine itself (its statement validator,
 * referencer, template and system properties) are Object here, or a type the caller picks.
 */
public interface ClientInterface
{
    /** An application component id as stored in a script: -|-id-|-. */
    default String getIDStringInDBFormat(Long id, String componentKind)
    {
        return "-|-" + id + "-|-";
    }

    default boolean isValidFormName(SymbolTable symTable, String formLinkName)
    {
        return symTable != null && symTable.hasForm(formLinkName);
    }

    default boolean isValidBlueprintWfName(SymbolTable symTable, String formLinkName, String blueprintName)
    {
        return symTable != null && symTable.getBlueprintID(formLinkName, blueprintName) != null;
    }

    default boolean isValidStageName(SymbolTable symTable, String formLinkName, String blueprintName, String stageName)
    {
        return symTable != null && symTable.getStageID(formLinkName, blueprintName, stageName) != null;
    }

    default boolean isValidTransitionName(SymbolTable symTable, String formLinkName, String blueprintName, String transitionName)
    {
        return symTable != null && symTable.getTransitionID(formLinkName, blueprintName, transitionName) != null;
    }

    /** The link name under which the application named in a script is known (a participating application's own link name). */
    default String getProperAppLinkName(String currentAppLinkName, String appLinkName, SymbolTable symTable)
    {
        SymbolTable other = symTable == null ? null : symTable.getParticipatingSymbolTable(appLinkName);
        return other != null && other.getAppLinkName() != null ? other.getAppLinkName() : appLinkName;
    }

    // ---- the host answers the rest

    <T> T getSystemProperties();

    String getDefaultTimeZone();

    boolean isFeatureEnabled(String zuid, int feature);

    boolean isAttachmentFeatureEnabled();

    boolean isCPAFetchCriteriaEnabled();

    boolean isZiaModelAllowed();

    boolean isOrgAccount(Long ownerZUID);

    /** Throws PopulateException when the connection cannot be used. */
    void validateConnection(SymbolTable symTable, String connectionLinkName);

    boolean validateConnectionAvailability(SymbolTable symTable, String connectionLinkName, Enum<?> statementType);

    boolean isParseEscapeCharactersPropertyEnabled();

    Collection<String> getAllowedServices();

    Long getAppIdOfFunction(String appLinkName, boolean isFunction);

    String getConnectionLinkName(Long connectionID);

    java.util.List<String> getAdminEmailIds(Long appID);

    void generateISCTicket(String functionName, Long appID, Long ownerZUID, String developerAppName);

    Long getEmailAddressVerifiedId(String emailAddress);

    String getSubCompDisplayName(int componentType, String subComponentName);

    void validateMailServerConfig(int lineNumber);

    void throwDSCompatibilityException(int code, int lineNumber);

    void populateAuthToken(int service, Object details);

    boolean validateAssignedType(NViewComponent component, VariableDataType varType);

    boolean isValidThisAppVariable(String variableName);

    void getThisAppVariableExpression(Object referencer, Object metaDataTemplate, CommonTree variableTree, StringBuilder expression);

    void validateThisAppVariablesLHSExpression(Object referencer, CommonTree expressionTree);

    String validateThisAppVariablesRHSExpression(Object referencer, CommonTree expressionTree);

    VariableDataType validateCustomStatement(Object statementValidator);

    <T> T analyzeCustomStatement(Object statementValidator);

    String generateSyntaxForCustomStatement(Object statementValidator, String tabSpace);
}
