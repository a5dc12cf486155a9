// Stand-in for the query library's Criteria: a column/value/comparator condition, or two joined by AND/OR, maybe negated.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * Immutable: and, or and negate return new criteria. A leaf compares a column with a value (a
 * scalar, an array or collection for IN / NOT IN, another Column, or null for IS [NOT] NULL)
 * using a QueryConstants code.
 */
public class Criteria implements Serializable {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;

    private final Criteria left;
    private final Criteria right;
    private final String operator;

    private final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator, caseSensitive, null, null, null, false);
    }

    private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria left,
            Criteria right, String operator, boolean negated) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = left;
        this.right = right;
        this.operator = operator;
        this.negated = negated;
    }

    public Criteria and(Criteria other) {
        return combine("AND", other);
    }

    public Criteria or(Criteria other) {
        return combine("OR", other);
    }

    private Criteria combine(String op, Criteria other) {
        if (other == null) {
            return this;
        }
        return new Criteria(null, null, -1, true, this, other, op, false);
    }

    public Criteria negate() {
        return new Criteria(column, value, comparator, caseSensitive, left, right, operator, !negated);
    }

    /** True when this joins two criteria with AND or OR. */
    public boolean isCompound() {
        return operator != null;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** "AND" or "OR" for a compound criteria, else null. */
    public String getOperator() {
        return operator;
    }

    public boolean isNegated() {
        return negated;
    }

    @Override
    public String toString() {
        String text = isCompound() ? "(" + left + " " + operator + " " + right + ")"
                : "(" + column + " <" + comparator + "> " + value + ")";
        return negated ? "NOT " + text : text;
    }
}
