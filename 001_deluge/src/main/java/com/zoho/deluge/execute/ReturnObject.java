/*
 * Holds a returned value together with the line number and time given for it, built through either
 * constructor or the matching static factories.
 */
package com.zoho.deluge.execute;

public class ReturnObject {

    /**
     * -1 marks that no line was supplied, as when the one-argument constructor is used.
     */
    int lineNumber = -1;
    /**
     * Stays 0 under the one-argument constructor.
     */
    long returnedTime;
    Object returnValue;

    public ReturnObject(Object returnValue) {
        this.returnValue = returnValue;
    }

    public ReturnObject(int lineNumber, long returnedTime, Object returnValue) {
        this.lineNumber = lineNumber;
        this.returnedTime = returnedTime;
        this.returnValue = returnValue;
    }

    public static ReturnObject getInstance(Object returnValue) {
        return new ReturnObject(returnValue);
    }

    public static ReturnObject getInstance(int lineNumber, long returnedTime, Object returnValue) {
        return new ReturnObject(lineNumber, returnedTime, returnValue);
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public long getReturnedTime() {
        return returnedTime;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
