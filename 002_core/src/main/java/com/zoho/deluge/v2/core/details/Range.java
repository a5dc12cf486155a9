/*
 * Holds a fixed span of script text, given by its start and end line and column. Two ranges are
 * equal and hash alike when all four values match. toString prints the span as
 * "Line:startLine:startColumn to Line:endLine:endColumn".
 */
package com.zoho.deluge.v2.core.details;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * The range of execution
 */
@DefaultQualifier(NonNull.class)
public class Range implements Serializable {
    public final int startLine;
    public final int startColumn;
    public final int endLine;
    public final int endColumn;

    public Range(int startLine, int endLine, int startColumn, int endColumn) {
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndColumn() {
        return endColumn;
    }

    @Override
    public String toString() {
        return "Line:" + startLine + ":" + startColumn + " to Line:" + endLine + ":" + endColumn;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Range && startLine == ((Range) obj).startLine && startColumn == ((Range) obj).startColumn && endLine == ((Range) obj).endLine && endColumn == ((Range) obj).endColumn;
    }

    @Override
    public int hashCode() {
        // XOR of the four values gives equal ranges equal hashes. Ranges whose values are merely
        // swapped, such as (1,2,3,4) and (2,1,4,3), share a hash, and equals still tells them
        // apart.
        return Integer.hashCode(startLine) ^ Integer.hashCode(startColumn) ^ Integer.hashCode(endLine) ^ Integer.hashCode(endColumn);
    }
}
