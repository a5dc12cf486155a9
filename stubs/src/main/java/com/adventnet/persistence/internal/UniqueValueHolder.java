// Stand-in for the persistence library's UniqueValueHolder: marks a column value the database generates on insert.
package com.adventnet.persistence.internal;

import java.io.Serializable;

/**
 * A row value that is not known until the row is inserted; Persistence leaves such columns out of
 * the INSERT and puts the generated value in their place.
 */
public class UniqueValueHolder implements Serializable {

    @Override
    public String toString() {
        return "<generated>";
    }
}
