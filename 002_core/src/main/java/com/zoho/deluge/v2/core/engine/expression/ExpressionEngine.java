/*
 * Defines the evaluator's contract as pairs of type queries and value operations. Constants,
 * variables and unary and binary operators each have one method returning candidate DelugeObject
 * classes and one producing or storing actual values. Variable methods take paths split into
 * arrays. Table variables are tied to module meta and record variables through
 * setVariableModuleStore and setAssociatedTableVariable. The engine also hands out its function,
 * module, connection, client and mail collaborators, and the mail engine can be replaced through
 * setMailInterface.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.mail.MailEngine;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface ExpressionEngine {
    Class<? extends DelugeObject> getConstantValueReturnType(String constantName);

    Class<? extends DelugeObject> getReturnTypeForName(String name);

    DelugeObject getConstantValue(String constantName);

    FunctionEngineManager getFunctionEngineManager();

    boolean hasFunctionPackageName(String packageName);

    void setVariableReturnType(String[] path, Set<Class<? extends DelugeObject>> returnTypes);

    Set<Class<? extends DelugeObject>> getVariableReturnType(String[] path);

    /**
     * Only the value may be null here; the default qualifier makes every other parameter and
     * return non-null unless marked.
     */
    void setVariableValue(String[] path, @Nullable DelugeObject value);

    DelugeObject getVariableValue(String[] path);

    /**
     * Works on sets of candidate operand classes, so an operator's result type can be known before
     * any value exists.
     */
    Set<Class<? extends DelugeObject>> getUnaryOperationReturnType(String operator, Set<Class<? extends DelugeObject>> operandTypes);

    DelugeObject performUnaryOperation(String operator, DelugeObject operand);

    /**
     * Each operand is given as a set of possible classes, and the result is the set of classes the
     * operation may yield.
     */
    Set<Class<? extends DelugeObject>> getBinaryOperationReturnType(String operator, Set<Class<? extends DelugeObject>> leftTypes, Set<Class<? extends DelugeObject>> rightTypes);

    DelugeObject performBinaryOperation(String operator, DelugeObject left, DelugeObject right);

    boolean returnTrueOrFalse(DelugeObject obj);

    ModuleManager<CustomModuleMeta> getModuleManager();

    ConnectionInterface getConnectionInterface();

    ClientInterface getClientInterface();

    MailEngine getMailInterface();

    void setMailInterface(MailEngine mailInterface);

    void setVariableModuleStore(String varName, CustomModuleMeta moduleObj);

    CustomModuleMeta getVariableModuleStore(String varName);

    void setAssociatedTableVariable(String varName, String tableVarName);

    List<String[]> getSelectedFields(@NonNull String[] variablePath);

    /**
     * Exposes the top-level variables by name.
     */
    Map<String, DelugeObject> getVariableStore();

    void removeVariable(String variableName);
}
