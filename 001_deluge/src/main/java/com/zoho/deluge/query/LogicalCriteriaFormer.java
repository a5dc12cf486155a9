package com.zoho.deluge.query;

import java.io.Serializable;

/**
 * This class represents the criteria of logical criteria.
 */
public class LogicalCriteriaFormer extends BinaryCriteriaFormer<CriteriaFormer, CriteriaFormer> implements Serializable {

    /**
     * Constructs instance for {@link LogicalCriteriaFormer}.
     *
     * @param leftOperand left operand of logical operation
     * @param rightOperand right operand of logical operation
     * @param opr logical operator(&&, ||)
     */
    public LogicalCriteriaFormer(CriteriaFormer leftOperand, CriteriaFormer rightOperand,
                                 LogicalCriteriaOperator opr) {
        // Both operands are criteria themselves, so logical nodes nest into a tree of && and ||
        // over other criteria.
        super(leftOperand, rightOperand, opr);
    }

    /**
     * Leaves operands and operator unset.
     */
    protected LogicalCriteriaFormer() {
    }

}
