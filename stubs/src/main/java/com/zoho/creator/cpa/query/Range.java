// Stand-in for the host application's data API Range: a window of records from a 1-based start index.
package com.zoho.creator.cpa.query;

import java.io.Serializable;

public class Range implements Serializable {

    private final int startIndex;
    private final int numberOfObjects;

    private Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    /** numberOfObjects of 0 or less means every record from the start on. */
    public static Range getInstance(int startIndex, int numberOfObjects) {
        return new Range(startIndex, numberOfObjects);
    }
}
