package com.zoho.deluge.query;

import java.io.Serializable;

/**
 * This class Represents the normal criteria Format.
 */
public class NormalCriteriaFormer extends BinaryCriteriaFormer<FCIDContainer, Object> implements Serializable {

    /**
     * Constructs instance for {@link NormalCriteriaFormer}.
     *
     * @param leftOperand  left operand for the comparision operator
     * @param rightOperand right operand for the comparision operator
     * @param opr          criteria comparison operator
     */
    public NormalCriteriaFormer(FCIDContainer leftOperand, Object rightOperand, NormalCriteriaOperator opr) {
        // Left side is a field container and the right side is an untyped Object; no type check is
        // made here.
        super(leftOperand, rightOperand, opr);
    }

    /**
     * Leaves operands and operator unset.
     */
    protected NormalCriteriaFormer() {
    }

}
