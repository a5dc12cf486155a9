/*
 * Holds a dotted reference as a tree of members and evaluates it. When the first member names a
 * dot-typed variable in getWfResult(), the value keyed by that member's first child text is read
 * directly. Otherwise evaluation goes to ExpressionUtil.evalFetchFieldValue with get-all switched
 * off.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DotType;
import com.zoho.deluge.livedata.ValueInterface;

public class DotExpression extends DelugeExpressionImpl {

    /**
     * Tree node holding one segment's text, a reference-id flag and a fixed-size array of child
     * segments. setChild can only replace entries within that size.
     */
    public static class Member {

        private String value;
        private boolean isReferenceID;

        private Member[] children;

        protected Member(){

        }

        public Member(boolean isReferenceID, String value, Member[] children) {
            this.value = value;
            this.isReferenceID = isReferenceID;
            this.children = children;
        }

        /**
         * Out-of-range indexes give null rather than throwing. The children array must be
         * non-null, since its length is read.
         */
        public Member getChild(int index) {
            if (index >= 0 && index < children.length) {
                return children[index];
            }
            return null;
        }

        public void setChild(int index, Member child) {
            if (index >= 0 && index < children.length) {
                children[index] = child;
            }
        }

        public int getChildCount() {
            return children.length;
        }

        public String getText() {
            return value;
        }

        @Override
        public String toString() {
            return getText();
        }

        public boolean isReferenceID(){
            return isReferenceID;
        }
    }

    private Member[] children;

    protected DotExpression(){
    }

    public DotExpression(int lineNumber, Member[] children){
        super(lineNumber);
        this.children = children;
    }

    @Override
    public Object evaluate(ExecutionContext executionContext) {
        // Expects at least one member. For a dot-typed variable, that member also needs a child
        // whose text is the key looked up.
        Member member  = this.getChild(0);
        String fetVarName = member.getText();
        ValueInterface valObj = executionContext.getReference().getWfResult().getValueObject(fetVarName);
        if(valObj !=null && valObj.isDotType() ) {
            return ((DotType)valObj.getValue()).getValue(member.getChild(0).getText());
        }
        // This writes to the shared level context, so the change persists for later expressions
        // that use the same context.
        executionContext.setGetAll(false);
        return ExpressionUtil.evalFetchFieldValue(this, executionContext);
    }

    public Member getChild(int index){
        if (index>=0 && index<children.length) {
            return children[index];
        }
        return null;
    }

    @Override
    public int getChildCount() {
        return children.length;
    }
}
