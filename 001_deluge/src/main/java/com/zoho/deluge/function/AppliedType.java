/*
 * Wraps the one or more Deluge types a function applies to, keeping them in the given order so the
 * first is the primary type and more than one marks a multi-type entry.
 */
package com.zoho.deluge.function;

import com.zoho.deluge.DataTypes.DelugeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class AppliedType {

    List<DelugeType> appliedTypes = new ArrayList<>();

    AppliedType( DelugeType ... appliedType ){
        appliedTypes.addAll( Arrays.asList( appliedType ) );
    }

    AppliedType(List<DelugeType> appliedTypesNew){
        appliedTypes.addAll( appliedTypesNew );
    }

    /**
     * Returns the internal list itself, so changes made through it change this object.
     */
    public List<DelugeType> getAppliedTypes(){ return appliedTypes; }

    public boolean hasType( DelugeType type ) { return appliedTypes.contains(type); }

    public boolean isMultiType(){ return appliedTypes.size() > 1; }

    /**
     * Throws IndexOutOfBoundsException when no types were given; toString fails then too, since it
     * calls this.
     */
    public DelugeType getType() {
        return appliedTypes.get(0);
    }

    public List<DelugeType> getTypeAsList() { return appliedTypes; }

    @Override 
    public String toString(){ return isMultiType()+" :: "+getType().toString(); }
}
