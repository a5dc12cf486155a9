package com.zoho.deluge.execute.expression;

/**
 * Level flags of one expression evaluation, held apart from ExecutionContext so that contexts
 * sharing it see each other's changes.
 */
public class ExpressionLevelContext {

    private boolean isGetAll = false;
    private int depth = 0;
    private boolean isRootArithmeticExpression = false;

    public boolean isGetAll() {
        return isGetAll;
    }

    public void setGetAll(boolean isGetAll) {
        this.isGetAll = isGetAll;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public boolean isRootArithmeticExpression() {
        return isRootArithmeticExpression;
    }

    public void setRootArithmeticExpression(boolean isRootArithmeticExpression) {
        this.isRootArithmeticExpression = isRootArithmeticExpression;
    }
}
