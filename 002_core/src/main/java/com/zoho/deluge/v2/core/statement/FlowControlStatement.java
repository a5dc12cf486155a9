/*
 * Empty abstract base that groups flow-control statements, such as continue, under
 * DelugeStatement.
 */
package com.zoho.deluge.v2.core.statement;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public abstract class FlowControlStatement implements DelugeStatement {

}
