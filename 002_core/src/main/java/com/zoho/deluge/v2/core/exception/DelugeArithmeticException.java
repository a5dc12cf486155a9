/*
 * Signals arithmetic failures such as division or modulo by zero, taking its message from a Type
 * and optionally a line number or source range. Equality uses only the message and line number, so
 * the same failure on the same line compares equal whatever its range.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

public class DelugeArithmeticException extends SuperDelugeException{
    @Override
    public String getDisplayExceptionType() {
        return "ArithmeticException";
    }
    public enum Type {
        DIVISION_BY_ZERO("Division by zero"),
        MATHEMATICAL_INVALID("Invalid mathematical operation"),
        MODULO_BY_ZERO("Modulo by zero");
        String message;

         Type(String message) {
            this.message = message;
        }

        public String getMessage() {
             return message;
        }
    }

    /**
     * The Type itself is not kept; only its message survives, which is what equals compares.
     */
    public DelugeArithmeticException(Type type) {
        super(type.getMessage(), null);
    }

    public DelugeArithmeticException(Type type, int lineno) {
        super(type.getMessage(), null, lineno);        
    }

    public DelugeArithmeticException(Type type, Range range) {
        // The line comes from the range's start line, so equals and hashCode treat this like the
        // line-only form on that line.
        super(type.getMessage(), null, range.getStartLine());
        super.setRange(range);   
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DelugeArithmeticException) {
            return this.getMessage().equals(((DelugeArithmeticException) obj).getMessage()) && this.getLineNumber() == ((DelugeArithmeticException) obj).getLineNumber();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getMessage().hashCode() + this.getLineNumber();
    }
    
}
