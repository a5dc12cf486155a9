/*
 * Keeps a process-wide registry of integration tasks in static maps and validates task calls
 * against it. The static initializer runs IntegrationMeta.loadIntegrationMeta when the class is
 * first initialized. loadFunctionDetail fills the shared indexes: known full names, service per
 * name, identifiers per package, connection category, and the regular, default-blacklisted and
 * deprecated maps. Each instance carries its own connection interface and blacklist, plus records
 * of what it has validated. validateFunctionAndGetReturnTypes rejects blacklisted and deprecated
 * tasks, delegates argument checks to IntegrationDetail.validate, remembers the task id in usedIds
 * and returns the task's return types.
 */
package com.zoho.deluge.v2.integration.function.internal;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.exceptions.messages.IntegrationTasksExceptions;
import com.zoho.deluge.v2.integration.services.IntegrationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class IntegrationEngine implements FunctionEngine {

    private static final Logger LOGGER = Logger.getLogger(IntegrationEngine.class.getName());

    private static final Set<String> INTEGRATION_TASK_NAME = new HashSet<>();

    /**
     * Maps a full name to its service, which supplies the help link attached to errors thrown
     * during validation.
     */
    private static final Map<String, IntegrationServices> SERVICES_VS_FUNCTIONAMES = new HashMap<>();

    private static final Map<FunctionIdentifier, FunctionDetail> FUNCTION_MAPPING = new HashMap<>();

    /**
     * loadFunctionDetail puts each identifier into either FUNCTION_MAPPING or this map, depending
     * on its default-blacklist flag. Lookups check both maps.
     */
    private static final Map<FunctionIdentifier, FunctionDetail> DEFAULT_BLACKLISTED_FUNCTION_MAPPING = new HashMap<>();

    /**
     * A deprecated task is also stored in one of the two maps above; this map only marks it for
     * rejection.
     */
    private static final Map<FunctionIdentifier, FunctionDetail> DEPRECATED_FUNCTION_MAPPING = new HashMap<>();

    private static final Map<String, List<FunctionIdentifier>> PACKAGE_NAMES_VS_IDENTIFIER = new HashMap<>();

    /**
     * Each loaded identifier is added to exactly one of these three lists. A connection task goes
     * here first; otherwise a user-independent task goes to the next list; everything else goes to
     * NON_CONNECTION_IDENTIFIERS.
     */
    private static final List<FunctionIdentifier> CONNECTION_IDENTIFIERS = new ArrayList<>();

    private static final List<FunctionIdentifier> USER_INDEPENDENT_TASKS_IDENTIFIERS = new ArrayList<>();

    private static final List<FunctionIdentifier> NON_CONNECTION_IDENTIFIERS = new ArrayList<>();

    private ConnectionInterface connectionInterface;

    /**
     * This is the set passed to the constructor, not a copy, so blacklistCRMV1Tasks changes the
     * caller's set too.
     */
    private Set<FunctionIdentifier> blackListedFunctions;

    /**
     * Maps a task id to the connection link names used with it, or to a null entry for tasks
     * without a connection. It is filled by IntegrationDetail.validate.
     */
    private Map<Long, Set<String>> integrationTaskDetails;

    /**
     * Only the key "integrationFunctions" is used. It holds validated task ids without duplicates,
     * ordered by most recent use last.
     */
    private HashMap<String, List<Long>> usedIds;

    static {
        IntegrationMeta.loadIntegrationMeta();
    }

    public IntegrationEngine(ConnectionInterface connectionInterface, Set<FunctionIdentifier> blackListedFunctions) {
        this.connectionInterface = connectionInterface;
        this.blackListedFunctions = blackListedFunctions;
        this.integrationTaskDetails = new HashMap<>();
        this.usedIds = new HashMap<>();

    }

    /**
     * Expects an IntegrationDetail, since it is cast to one throughout. Loading the same
     * identifier twice adds it to the package list and the category list again.
     */
    public static void loadFunctionDetail(FunctionDetail functionDetail) {

        FunctionIdentifier functionIdentifier = functionDetail.getFunctionIdenttifier();

        INTEGRATION_TASK_NAME.add(functionIdentifier.getFullName());

        SERVICES_VS_FUNCTIONAMES.put(functionIdentifier.getFullName(), ((IntegrationDetail) functionDetail).getIntegrationService());
        LOGGER.log(Level.SEVERE, "::::loading functions::{0}", functionIdentifier.getPackageName());
        PACKAGE_NAMES_VS_IDENTIFIER.putIfAbsent(functionIdentifier.getPackageName(), new ArrayList<>());
        PACKAGE_NAMES_VS_IDENTIFIER.get(functionIdentifier.getPackageName()).add(functionIdentifier);
        (((IntegrationDetail) functionDetail).isConnectionFn ? CONNECTION_IDENTIFIERS : (((IntegrationDetail) functionDetail).isUserIndepedentTask() ? USER_INDEPENDENT_TASKS_IDENTIFIERS : NON_CONNECTION_IDENTIFIERS)).add(functionIdentifier);

        // A duplicate is only logged; the put below still replaces the earlier detail.
        if (FUNCTION_MAPPING.containsKey(functionIdentifier) || DEFAULT_BLACKLISTED_FUNCTION_MAPPING.containsKey(functionIdentifier)) {
            LOGGER.log(Level.SEVERE, "::::Handle error throw::");
        }

        (((IntegrationDetail) functionDetail).isDefaultBlackListFun() ? DEFAULT_BLACKLISTED_FUNCTION_MAPPING : FUNCTION_MAPPING).put(functionIdentifier, functionDetail);

        if (((IntegrationDetail) functionDetail).isDeprecatedTask()) {
            DEPRECATED_FUNCTION_MAPPING.put(functionIdentifier, functionDetail);
        }

    }

    @Override
    public boolean hasPackageName(String packageName) {
        return PACKAGE_NAMES_VS_IDENTIFIER.containsKey(packageName);
    }

    @Override
    public boolean hasFullName(String fullName) {
        return INTEGRATION_TASK_NAME.contains(fullName);
    }

    @Override
    public IntegrationDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
        if (FUNCTION_MAPPING.containsKey(functionIdentifier)) {
            return (IntegrationDetail) FUNCTION_MAPPING.get(functionIdentifier);
        }
        if (DEFAULT_BLACKLISTED_FUNCTION_MAPPING.containsKey(functionIdentifier)) {
            return (IntegrationDetail) DEFAULT_BLACKLISTED_FUNCTION_MAPPING.get(functionIdentifier);
        }
        return null;

    }

    @Override
    public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
        return getFunctionDetails(functionIdentifier) != null;
    }

    public static List<FunctionIdentifier> getIntegrationTaskWithOutConnection() {
        // The internal list itself is returned, so additions by a caller change the registry.
        return NON_CONNECTION_IDENTIFIERS;
    }

    public static List<FunctionIdentifier> getFunctionIdentifier(String packageName) {
        // Returns null for a package with no loaded tasks.
        return PACKAGE_NAMES_VS_IDENTIFIER.get(packageName);
    }

    public static Set<FunctionIdentifier> getDefaultBlackListedFunctions() {
        // This is a live keySet view of the map, not a snapshot.
        return DEFAULT_BLACKLISTED_FUNCTION_MAPPING.keySet();
    }

    @Override
    public String[] validateFunctionAndGetReturnTypes(String packageName, String name, List<List<String>> argTypes, CommonTree functionTree, DatatypeFactory datatypeFactory) throws Exception {

        // The identifier includes the argument count, so the same name called with a different
        // number of arguments is a different identifier.
        FunctionIdentifier functionIdentifier = new FunctionIdentifier(packageName, name, argTypes.size());
        String fullName = functionIdentifier.getFullName();

        // The blacklist check comes before the deprecation check, so a task that is both is
        // reported as unsupported.
        if (this.blackListedFunctions.contains(functionIdentifier)) {
            throw new IntegrationTasksExceptions(IntegrationTasksExceptions.IntegrationTaskExceptionMessages.UNSUPPORTED_FUNCTION, new String[] { functionIdentifier.getFullName() }, SERVICES_VS_FUNCTIONAMES.get(fullName).getHelpLink(), functionTree.getLine());
        }

        if (DEPRECATED_FUNCTION_MAPPING.containsKey(functionIdentifier)) {
            throw new IntegrationTasksExceptions(IntegrationTasksExceptions.IntegrationTaskExceptionMessages.DEPRECATED_FUNCTION, new String[] { functionIdentifier.getFullName() }, SERVICES_VS_FUNCTIONAMES.get(fullName).getHelpLink(), functionTree.getLine());
        }

        // Default-blacklisted tasks are found here as well; they are rejected above only if this
        // instance's blackListedFunctions contains them.
        IntegrationDetail internalIntegrationDetail = getFunctionDetails(functionIdentifier);

        // 30 is the token type of the argument list node
        CommonTree argumentTree = (CommonTree) functionTree.getFirstChildWithType(30);
        internalIntegrationDetail.validate(connectionInterface, integrationTaskDetails, argumentTree, argTypes, datatypeFactory);

        // The remove-then-add moves the id to the end. For example, [5, 7] after validating 5
        // becomes [7, 5]. The cast to long boxes the id to a Long, so List.remove(Object) removes
        // by value rather than by index.
        usedIds.putIfAbsent("integrationFunctions", new ArrayList<>());
        usedIds.get("integrationFunctions").remove((long) internalIntegrationDetail.getID());
        usedIds.get("integrationFunctions").add((long) internalIntegrationDetail.getID());

        return internalIntegrationDetail.getReturnTypes();
    }

    public Map<Long, Set<String>> getIntegrationTaskDetails() {
        return integrationTaskDetails;
    }

    public HashMap<String, List<Long>> getUsedIds() {
        return usedIds;
    }

    public void blacklistCRMV1Tasks() {
        // Adds every identifier loaded under that package name to the blacklist shared with the
        // constructor's caller.
        this.blackListedFunctions.addAll(getFunctionIdentifier("zoho.crm.v1"));
    }

}
