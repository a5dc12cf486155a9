/*
 * Maps each argument position, from 0, to the Deluge types that position accepts, built from a
 * ready map, one type per argument, or one shared type list repeated. Each constructor sets
 * hasArrayArgs once from the last position's types; later adds and removals leave it unchanged.
 */
package com.zoho.deluge.function;

import com.zoho.deluge.DataTypes.DelugeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class ArgTypes {

    private boolean hasArrayArgs = false;
    HashMap<Integer, List<DelugeType>> argTypes = new HashMap<>();

    ArgTypes( HashMap<Integer, List<DelugeType>> argTypes ) {
        this.argTypes = argTypes;
        // Assumes the keys run from 0 to size-1: a gap or an empty map makes this get return null,
        // and the next line then throws NullPointerException.
        List<DelugeType> lastArgValues = argTypes.get(argTypes.size()-1);
        hasArrayArgs = lastArgValues.contains(DelugeType.ARRAY);
    }

    /**
     * One argument per type given, each taking that single type.
     */
    ArgTypes( DelugeType ... argTypes ) {
        this( Arrays.asList( argTypes ) );
    }

    ArgTypes( List<DelugeType> argTypes ) {
        for( int argInd = 0; argInd < argTypes.size(); argInd++ ) {
            // E.g. two types whose second is ARRAY give {0:[first], 1:[ARRAY]} and set
            // hasArrayArgs to true.
            this.argTypes.put( argInd, getTypeAsList( argTypes.get( argInd ) ) );
        }
        hasArrayArgs = this.argTypes.get(this.argTypes.size()-1).contains(DelugeType.ARRAY);
    }

    /**
     * totalArgs arguments, each taking any of the given types.
     */
    ArgTypes( int totalArgs, List<DelugeType> argType ) {
        for( int argInd = 0; argInd < totalArgs; argInd++ ) {
            // Every position holds the same list instance, so changing it through one index
            // changes them all.
            argTypes.put( argInd, argType );
        }
        // Checked even when totalArgs is 0, so the flag can be true with no positions.
        hasArrayArgs = argType.contains(DelugeType.ARRAY);
    }

    public void addArgTypesAt( int argInd, List<DelugeType> argType ) {
        argTypes.put( argInd, argType );
    }

    private List<DelugeType> getTypeAsList(DelugeType argType) {
        List<DelugeType> types = new ArrayList<>();
        types.add(argType);
        return types;
    }

    public int getTotalArgs(){ return argTypes.size(); }

    public HashMap<Integer, List<DelugeType>> getArgTypes() { return argTypes; }

    public List<DelugeType> getArgTypeAt( int argInd ) { return argTypes.get(argInd); }

    /**
     * Removing a middle index leaves a gap in the keys, and getTotalArgs then reports the smaller
     * count.
     */
    public void removeAt( int argInd )  { argTypes.remove( argInd ); }

    public boolean hasArrayArgs() { return hasArrayArgs; }
}
