/*
 * Describes one integration task and checks calls to it at validation time. The identifier is
 * built from package, name and parameter count, and the return types, parameters, owning service
 * and flags are kept alongside it. The tree-based validate checks each call argument in order,
 * first against the allowed values and then for type compatibility. It then records, in the
 * caller's integrationTaskDetails map, which connection link names the task id used, or a null
 * entry when the task takes no connection. The String[] overload of validate performs no checks.
 */
package com.zoho.deluge.v2.integration.function.internal;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.exceptions.messages.FunctionException;
import com.zoho.deluge.v2.exceptions.messages.IntegrationTasksExceptions;
import com.zoho.deluge.v2.integration.services.IntegrationServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class IntegrationDetail implements FunctionDetail {

    private static final Logger LOGGER = Logger.getLogger(IntegrationDetail.class.getName());

    /**
     * Fields are package-private, and IntegrationEngine reads isConnectionFn directly when sorting
     * identifiers.
     */
    FunctionIdentifier functionIdentifier;

    int id;

    String[] returnType;

    IntegrationParam[] internalIntegrationParams;

    IntegrationServices serviceObj;

    boolean isConnectionFn;

    boolean isDefaultBlackListFun;

    boolean isUserIndepedentTask;

    boolean isDeprecatedTask;

    public IntegrationDetail(String[] returnTypes, int id, boolean isAppliedFunction, String packageName, String functionName, IntegrationParam[] internalIntegrationParams, boolean isConnectionFn, boolean isDefaultBlackListFun, boolean isUserIndepedentTask, IntegrationServices serviceObj, boolean isDeprecatedTask) {
        // The arity is the number of declared params, or 0 when the array is null. So only calls
        // with exactly that many arguments match this identifier.
        this.functionIdentifier = new FunctionIdentifier(packageName, functionName, internalIntegrationParams != null ? internalIntegrationParams.length : 0);
        this.returnType = returnTypes;
        this.internalIntegrationParams = internalIntegrationParams;
        this.id = id;
        this.isConnectionFn = isConnectionFn;
        this.serviceObj = serviceObj;
        this.isUserIndepedentTask = isUserIndepedentTask;
        this.isDefaultBlackListFun = isDefaultBlackListFun;
        this.isDeprecatedTask = isDeprecatedTask;
    }

    @Override
    public FunctionIdentifier getFunctionIdenttifier() {
        return this.functionIdentifier;
    }

    @Override
    public String[] getReturnTypes() {
        return this.returnType;
    }

    @Override
    public IntegrationParam[] getArgumentDetails() {
        return this.internalIntegrationParams;
    }

    public int getID() {
        return this.id;
    }

    public IntegrationServices getIntegrationService() {
        return this.serviceObj;
    }

    public boolean isConnectionFunction() {
        return this.isConnectionFn;
    }

    public boolean isDefaultBlackListFun() {
        return isDefaultBlackListFun;
    }

    public boolean isUserIndepedentTask() {
        return isUserIndepedentTask;
    }

    public boolean isDeprecatedTask() {
        return isDeprecatedTask;
    }

    /**
     * Arguments are matched to params by position. argTypes, the children of argumentTree and
     * internalIntegrationParams must line up index by index, and argTypes may not be longer than
     * the param array.
     */
    public void validate(ConnectionInterface connectionInterface, Map<Long, Set<String>> integrationTaskDetails, CommonTree argumentTree, List<List<String>> argTypes, DatatypeFactory datatypeFactory) throws Exception {

        for (int argIndex = 0; argIndex < argTypes.size(); argIndex++) {
            IntegrationParam eachIntegrationParamDetails = internalIntegrationParams[argIndex];
            if (eachIntegrationParamDetails.getAllowedParamValues() != null) {
                // The literal's quotes are stripped and it is lowercased before lookup. For
                // example, "\"Leads\"" becomes "leads", so allowed values must be stored lowercase
                // to match.
                String incomingModuleName = argumentTree.getChild(argIndex).getText().replace("\"", "").toLowerCase();
                if (!eachIntegrationParamDetails.getAllowedParamValues().contains(incomingModuleName)) {
                    // The reported argument position is 1-based, and the line number comes from
                    // the parent node of the argument list.
                    throw new IntegrationTasksExceptions(IntegrationTasksExceptions.IntegrationTaskExceptionMessages.INVALID_MODULE_NAME, new String[] { this.getFunctionIdenttifier().getFullName(), String.valueOf(argIndex + 1) }, serviceObj.getHelpLink(), argumentTree.getParent().getLine());
                }
            }

            // The type check runs after the allowed-value check, so a bad module name is reported
            // before a type mismatch on the same argument.
            validateArgTypes(datatypeFactory, argTypes.get(argIndex), eachIntegrationParamDetails.getType(), argIndex, argumentTree.getParent().getLine());
        }

        // The entry for this id is created even when no connection names get added, so every
        // validated task appears in the map.
        integrationTaskDetails.putIfAbsent((long) id, new HashSet<>());
        if (isConnectionFn) {

            for (int argIndex = 0; argIndex < argTypes.size(); argIndex++) {
                IntegrationParam eachIntegrationParamDetails = internalIntegrationParams[argIndex];
                if (eachIntegrationParamDetails.IsConnectionParam()) {
                    // Unlike module names, link names keep their case; only the quotes are
                    // removed.
                    String connectionLinkName = argumentTree.getChild(argIndex).getText().replace("\"", "");
                    // The name is validated through the connection interface before it is
                    // recorded, so a rejected name never reaches the map.
                    connectionInterface.validateConnectionLinkName(connectionLinkName);
                    integrationTaskDetails.get((long) id).add(connectionLinkName);
                }
            }
        }
        else {
            // A null entry marks the task as used without a connection. A HashSet holds at most
            // one null however often this runs.
            integrationTaskDetails.get((long) id).add(null);
        }
    }

    @Override
    public void validate(String[] argTypes) {
        return;
    }

    /**
     * Passes if any declared type of the parameter can be typecast from the set of incoming
     * argument classes. It throws ARGUMENT_TYPE_MISMATCHES only after every declared type has been
     * tried and failed.
     */
    private void validateArgTypes(DatatypeFactory datatypeFactory, List<String> fromArgs, List<String> toArgs, int argIndex, int lineNumber) throws FunctionException {

        List<Class<? extends Object>> fromClasses = new ArrayList<>();
        for (String fromArgType : fromArgs) {
            fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
        }

        for (String toArgType : toArgs) {
            // The raw Collection cast lets the list of classes be passed to hasTypecasterFrom.
            if (datatypeFactory.hasTypecasterFrom((Collection) fromClasses, datatypeFactory.getClassfromName(toArgType))) {
                return;
            }
        }

        // For example, a mismatch at argIndex 0 is reported as argument "1".
        throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.ARGUMENT_TYPE_MISMATCHES, new String[] { this.getFunctionIdenttifier().getFullName(), String.valueOf(argIndex + 1) }, serviceObj.getHelpLink(), lineNumber);
    }
}
