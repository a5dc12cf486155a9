/*
 * Maps the textual criteria operators, both relative date ranges and ordinary comparisons, to
 * constants, each of which keeps its text for lookup.
 */
package com.zoho.deluge.v2.core.expression.criteria;

public enum CriteriaOperator {
    NEXT_DAY("next day"),
	NEXT_DAYS("next days"),
	NEXT_WEEK("next week"),
	NEXT_WEEKS("next weeks"),
	NEXT_MONTH("next month"),
	NEXT_MONTHS("next months"),
	NEXT_YEAR("next year"),
	NEXT_YEARS("next years"),
	LAST_DAY("last day"),
	LAST_DAYS("last days"),
	LAST_WEEK("last week"),
	LAST_WEEKS("last weeks"),
	LAST_MONTH("last month"),
	LAST_MONTHS("last months"),
	LAST_YEAR("last year"),
	LAST_YEARS("last years"),
	THIS_DAY("this day"),
	THIS_WEEK("this week"),
	THIS_MONTH("this month"),
	THIS_YEAR("this year"),
	AGO_DAYS("days ago"),
	AGO_WEEKS("weeks ago"),
	AGO_MONTHS("months ago"),
	AGO_YEARS("years ago"),
    DOUBLE_EQUALS("=="),
    LESSTHAN_EQUAL("<="),
    GREATERTHAN_EQUAL(">="),
    NOT_EQUAL("!="),
    LESSTHAN("<"),
    GREATERTHAN(">"),
    IN("in"),
    IS("is"),
    NOT_IN("not_in"),
    IS_NOT("is_not"),
    EQUAL("=");

    private final String operator;

    private CriteriaOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return this.operator;
    }

    /**
     * Lowercases the input and returns the first constant whose text equals it, or null when none
     * matches. For example, "Next Days" becomes "next days" and yields NEXT_DAYS, while "not in"
     * yields null because the stored text is "not_in". "=" and "==" are separate constants.
     */
    public static CriteriaOperator getInstance(String opr) {
        for (CriteriaOperator operator : CriteriaOperator.values()) {
            if (operator.getOperator().equals(opr.toLowerCase())) {
                return operator;
            }
        }
        return null;
    }
}
