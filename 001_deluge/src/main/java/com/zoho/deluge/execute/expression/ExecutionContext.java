/*
 * Bundles what an expression needs while running: the referencer, a level context, and settings
 * loaded from configuration. The get-all, depth and root-arithmetic flags are stored in the
 * ExpressionLevelContext and only passed through here. Every ExecutionContext built on the same
 * level context therefore sees and changes the same flag values. The DRE flag and the optional
 * string length limit are read once, when the class loads, while the cpa criteria flag is read for
 * each new instance.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.conf.Configuration;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExecutionContext {
    
    /**
     * Set from configuration when the class loads. It stays null when the property is absent, and
     * a non-numeric value makes Integer.parseInt throw during class initialisation.
     */
    public static Integer errorStringLength = null;

    private final ExecutionReferencer referencer;
    private final ExpressionLevelContext expressionLevelContext;
    private static final boolean IS_DRE_SPECIFIC;
    /**
     * Off by default and changed only through setLoggingEnabled.
     */
    boolean loggerPurpose = false;
    boolean iscpaCriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
    /**
     * One set of names shared by every context and returned as it is by
     * getResponseObjectVariables.
     */
    public static Set<String> responseObjectVariables = new HashSet<String>(Arrays.asList("status","headers","vendor","data","error","usage","status_code","raw_response"));

    static {
        IS_DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();
        ConnectionInterface connectionInterface =  ClientServiceFactory.getInstance().getConnectionMeta();
        String errorStringLengthtemp = connectionInterface.getConfigurationProperty("com.zoho.dre.string.lenght.limit");
        if(errorStringLengthtemp != null){
            errorStringLength = Integer.parseInt(errorStringLengthtemp);
        }
    }

    public ExecutionContext(ExecutionReferencer referencer, ExpressionLevelContext expressionLevelContext) {
        this.referencer = referencer;
        this.expressionLevelContext = expressionLevelContext;
    }

    public ExecutionReferencer getReference() {
        return referencer;
    }

    public boolean getIsDreSpecific() { return IS_DRE_SPECIFIC ; }

    public boolean getIsLoggerPurpose() { return loggerPurpose ; }

    public boolean isCpaCriteriaLimitationsEnabled(){
        return iscpaCriteriaLimitationsEnabled;
    }

    public void setLoggingEnabled(boolean isLoggerPurpose){
        this.loggerPurpose = isLoggerPurpose;
    }

    public boolean isGetAll() {
        return expressionLevelContext.isGetAll();
    }

    public void setGetAll(boolean isGetAll) {
        expressionLevelContext.setGetAll(isGetAll);
    }

    public int getDepth() {
        return expressionLevelContext.getDepth();
    }

    public void setDepth(int depth) {
        expressionLevelContext.setDepth(depth);
    }

    public void setRootArithmeticExpression(boolean isRootArithmeticExpression){
        expressionLevelContext.setRootArithmeticExpression(isRootArithmeticExpression);
    }

    public boolean isRootArithmeticExpression(){
        return expressionLevelContext.isRootArithmeticExpression();
    }

    /**
     * Reads the limit from EvalExpression, not from this class's errorStringLength field.
     */
    public Integer getErrorStringLength(){
        return EvalExpression.getErrorStringLength();
    }

    public Set<String> getResponseObjectVariables(){
        return responseObjectVariables;
    }
}
