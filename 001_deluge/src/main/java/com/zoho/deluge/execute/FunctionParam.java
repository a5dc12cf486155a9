/*
 * Holds one function parameter. Its name, integer type code, form id and expression are fixed by
 * the public constructor, and a QueryFormer is the only field that can be set afterwards.
 */
package com.zoho.deluge.execute;

import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.query.QueryFormer;

public class FunctionParam {
	private String name;
    private int type;
    private Long formId;
    private QueryFormer queryFormer;
    private DelugeExpression expression;

    /**
     * Leaves every field null, or zero for type, and can be called only from this package or from
     * subclasses.
     */
    protected FunctionParam() {
    }

    public FunctionParam(String name, Long formId,int type, DelugeExpression expression) {
        this.name = name;
        this.formId =formId;
        this.type=type;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public int getType() {
       return type;
    }
    public DelugeExpression getExpression() {
        return expression;
    }

    public Long getFormId() {
        return formId;
    }
    public QueryFormer getQueryFormer() {
        return queryFormer;
    }

    public void setQueryFormer(QueryFormer queryFormer) {
        this.queryFormer = queryFormer;
    }
}
