/*
 * Immutable holder for a select statement's settings. It groups the module name and criteria,
 * which must not be null, with the optional range expressions, sort column and descending flag,
 * any of which may be null. SelectStatement copies every field in its constructor.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.criteria.Criteria;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class SelectStatementConfig {
	public final @NonNull String moduleName;
	public final @NonNull Criteria criteria;
	public final DelugeExpression startRange;
	public final DelugeExpression endRange;
	public final String sortColumn;
	public final Boolean isDescOrder;

	public SelectStatementConfig(@NonNull String moduleName, @NonNull Criteria criteria, DelugeExpression startRange,
			DelugeExpression endRange, String sortColumn, Boolean isDescOrder) {
		this.moduleName = moduleName;
		this.criteria = criteria;
		this.startRange = startRange;
		this.endRange = endRange;
		this.sortColumn = sortColumn;
		this.isDescOrder = isDescOrder;
	}
}
