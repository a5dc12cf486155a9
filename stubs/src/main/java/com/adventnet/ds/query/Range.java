// Stand-in for the query library's Range: a window of rows, from a 1-based start index.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

    private final int startIndex;
    private final int numberOfObjects;

    /**
     * startIndex counts from 1 (0 also means the first row); numberOfObjects of 0 or less means
     * every row from the start on.
     */
    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    /** Rows to skip before the window. */
    public int getOffset() {
        return Math.max(startIndex - 1, 0);
    }

    @Override
    public String toString() {
        return "Range[" + startIndex + ", " + numberOfObjects + "]";
    }
}
