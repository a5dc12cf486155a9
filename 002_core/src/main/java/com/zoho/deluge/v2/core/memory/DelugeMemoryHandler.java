package com.zoho.deluge.v2.core.memory;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class DelugeMemoryHandler {
    /**
     * Every element of a recalculated collection adds these bytes, even when it repeats an object.
     */
    private static final int REFERENCE_MEMORY = 4; // bytes counted for a single reference
    private int objectsMemory = 0;
    
    public int getObjectsMemory() {
        return objectsMemory;
    }
    
    public void setObjectsMemory(int mem) {
       this.objectsMemory = mem;
    }

    public void increaseObjectMemory(int increaseBy) {
        objectsMemory += increaseBy;
    }
    
    public void increaseRefereceMemoryByCount(int countOfReference) {
        objectsMemory += (countOfReference * REFERENCE_MEMORY);
    }

    /**
     * Recalculates the used memory from scratch. Each distinct object (by identity) is counted once,
     * and one reference is counted for every element of the given collection.
     *
     * @param delugeObjects the deluge objects
     */
    public void recalculateUsedMemory(Collection<DelugeObject> delugeObjects) {
        // Resetting first makes the result independent of earlier increments.
        setObjectsMemory(0);
        // Identity, not equals, decides sharing: two equal but distinct objects are both counted.
        Set<DelugeObject> visitedObjectList = Collections.newSetFromMap(new IdentityHashMap<>());  
        for (DelugeObject obj: delugeObjects) {
            // For [a, a, b] with a and b at 8 bytes each, the total is 8 + 4 + 4 + 8 + 4 = 28.
            if (!visitedObjectList.contains(obj)) {
                int objMemory = obj.calculateObjectReferedMemory(visitedObjectList);
                objectsMemory+=objMemory;
            }
            increaseRefereceMemoryByCount(1);
        }
    }
}
