/*
 * Task statement validator that defines no behavior beyond its base class's.
 */
package com.zoho.deluge.validate.statements;

import org.antlr.runtime.tree.CommonTree;

public class TaskValidator extends StatementValidatorImpl {

    /**
     * Passes both arguments straight to the base constructor without changes.
     */
    protected TaskValidator(DelugeReferencer refr, CommonTree statementTree) {
        super(refr, statementTree);
    }
}
