/*
 * Wraps a map or list of plain values and keeps it flat. The one-argument constructor, setObj,
 * update and insertall report error 139 through ErrorConstants when they meet a nested List, Map
 * or TSCollection, and for maps also a non-String key. The constructor unwraps a TSCollection and
 * stores the data through TSHashMap or TSArrayList getInstance, while setObj stores it as given
 * after the same check. The remaining overrides (reverse, the duplicate slices, intersect,
 * distinct, values, keys) branch on whether the held object is a map or a list and return plain
 * TSCollection results.
 */
package com.zoho.deluge.v2.collectionobject;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.collections.CollectionUtils;

public class Collection extends TSCollection {

    private static final Logger LOGGER = Logger.getLogger(Collection.class.getName());

    public Collection() {
    }

    public Collection(Object collObj) {
        // Unwrapping first lets a TSCollection argument be checked and stored by its inner map or
        // list; an argument that is neither Map nor List leaves collObj unassigned here.
        if(collObj instanceof TSCollection) {
            collObj = ((TSCollection) collObj).collObj;
        }
        if(collObj instanceof Map) {
            validate((Map) collObj);
            this.collObj = TSHashMap.getInstance((Map) collObj);
        }
        else if(collObj instanceof List) {
            validate((List) collObj);
            this.collObj = TSArrayList.getInstance((List) collObj);
        }
    }

    @Override
    public void setObj(Object collObj) {
        if(collObj instanceof Map) {
            validate((Map) collObj);
        } else if(collObj instanceof List) {
            validate((List) collObj);
        }
        // Unlike the constructor, the object is stored as passed, not through TSHashMap or
        // TSArrayList, so the instanceof TSHashMap checks in reverse and duplicate match only if
        // the caller passed one.
        this.collObj = collObj;
    }

    /*
    responsible for avoid adding collection to collection during Map creation.
     */
    private void validate(Map colMap) {
        // An entry passes only when its key is a String and its value is not a List, Map or
        // TSCollection; {"a":1} passes, while {1:"a"} or {"a":[1]} reaches the error-139 report.
        Iterator entrySet =  colMap.entrySet().iterator();
        while(entrySet.hasNext()) {
            Map.Entry entry = (Map.Entry) entrySet.next();
            if(entry.getKey() instanceof String) {
                if(!(entry.getValue() instanceof List) && !(entry.getValue() instanceof Map) && !(entry.getValue() instanceof TSCollection)) {
                    continue;
                }
            }
            ErrorConstants.fileError(139, "specialVariableModificationDenied", "SpecialVariableErrordueToNestedColl", new String[]{}, -1);
        }
    }
    /**
     * List elements have no key rule, so only a List, Map or TSCollection element reaches the
     * report; [1,"x"] passes and [1,[2]] does not.
     */
    private void validate(List colList) {
        for(Object val : colList) {
            if(!(val instanceof List) && !(val instanceof Map) && !(val instanceof TSCollection)) {
                continue;
            }
            ErrorConstants.fileError(139, "specialVariableModificationDenied", "SpecialVariableErrordueToNestedColl", new String[]{}, -1);
        }
    }

    @Override
    public TSCollection reverse() {
        // Entries are copied into an ArrayList and walked backwards from its end into a new
        // TSHashMap, so they are inserted in reverse of the source's iteration order; a null, or a
        // map held as another Map type, falls through to an empty collection.
        if(collObj instanceof TSHashMap){
            ListIterator<Map.Entry> iter = new ArrayList<Map.Entry>(((Map) collObj).entrySet()).listIterator(((Map) collObj).size());
            TSHashMap reverseMap = new TSHashMap();
            while(iter.hasPrevious()){
                Map.Entry eachentry =iter.previous();
                reverseMap.put(eachentry.getKey(),eachentry.getValue());
            }
            return new TSCollection(reverseMap);
        } else if(collObj instanceof TSArrayList) {
            // The list is copied before Collections.reverse, so the held list keeps its order.
            TSArrayList reverseList = new TSArrayList((List) collObj);
            Collections.reverse(reverseList);
            return new TSCollection(reverseList);
        }
        return new TSCollection();
    }

    @Override
    public TSCollection duplicate(Long fromInd, Long endInd){
        // The map branch wraps the held map itself and ignores both indices. The list branch takes
        // subList from fromInd inclusive to endInd exclusive, so [a,b,c,d] with 1 and 3 gives
        // [b,c]. Any other held object yields null.
        if(collObj instanceof Map) {
            return new TSCollection(collObj);
        }else if(collObj instanceof List) {
            return new TSCollection(((List) collObj).subList(fromInd.intValue(),endInd.intValue()));
        }
        return null;
    }

    @Override
    public TSCollection duplicate(Object fromInd, Object endInd){
        if(collObj instanceof Map) {
            return new TSCollection(new TSHashMap((Map) collObj));
        }else if(collObj instanceof List) {
            // Indices are parsed from toString, so 1, 1L and "1" all work; a non-numeric index or
            // a bad range throws, the catch reports error 102, and the method falls through to
            // null.
            try {
                return new TSCollection(((List) collObj).subList(Integer.parseInt(fromInd.toString()),Integer.parseInt(endInd.toString())));
            } catch(Exception ex){
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
            }
        }
        return null;
    }

    @Override
    public TSCollection duplicate(Object fromInd){
        if(collObj instanceof Map) {
            return new TSCollection(new TSHashMap((Map) collObj));
        }else if(collObj instanceof List) {
            try {
                // size() is the exclusive bound, so index 2 on a five-element list keeps elements
                // 2 to 4.
                return new TSCollection(((List) collObj).subList(Integer.parseInt(fromInd.toString()),size().intValue()));
            } catch(Exception ex){
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
            }
        }
        return null;
    }

    @Override
    public TSCollection duplicate(){
        if(collObj == null) {
            return new TSCollection();
        }
        if(collObj instanceof TSHashMap) {
            return new TSCollection(new TSHashMap((Map) collObj));
        }
        // Anything held here that is not null or a TSHashMap must be a List, since it is cast and
        // copied into a new TSArrayList.
        return new TSCollection(new TSArrayList((List) collObj));
    }

    @Override
    public TSCollection intersect(TSCollection arg1) {
        // Both lists go into LinkedHashSets before CollectionUtils.intersection, so each common
        // value appears once; [1,1,2] and [2,1,3] give 1 and 2.
        if(arg1.collObj instanceof List && collObj instanceof List) {
            List valarg1 = (List) arg1.values().collObj;
            List valarg2 = (List) this.values().collObj;
            return new TSCollection(CollectionUtils.intersection(new  LinkedHashSet(valarg1) ,  new  LinkedHashSet(valarg2)));
        }
        // Reaching this line means at least one side is not a list: two non-null operands report
        // error 102 and return null, while a null on either side gives an empty collection.
        if(arg1.collObj != null && collObj != null) {
            ErrorConstants.fileError(102, "intersectionOfMaps", "intersectionOfMaps", -1);
            return null;
        }
        return new TSCollection();
    }

    @Override
    public TSCollection distinct(){
        if(collObj instanceof Map) {
            // LinkedHashSet drops repeats and keeps first-seen order, so [3,1,3,2] becomes
            // [3,1,2]; for a map this runs over its values, not its keys.
            return new TSCollection(new ArrayList(new LinkedHashSet((TSArrayList)this.values().collObj)));
        }else if(collObj instanceof List) {
            return new TSCollection(new ArrayList(new LinkedHashSet((TSArrayList)this.collObj)));
        }
        return null;
    }

    @Override
    public TSCollection values(){
        if(collObj instanceof Map) {
            // Map values are copied out through toArray into a fixed-size list, while a list is
            // handed straight to the wrapper.
            return new TSCollection(Arrays.asList(((Map) collObj).values().toArray()));
        }else if(collObj instanceof List) {
            return new TSCollection(collObj);
        }
        return null;
    }
    @Override
    public TSCollection keys() {
        List keysList = new ArrayList<>();
        if(collObj instanceof Map) {
            Set keys = ((Map) collObj).keySet();
            Iterator iterator = keys.iterator();
            if(iterator != null) {
                while(iterator.hasNext()) {
                    keysList.add(iterator.next());
                }
            }
        } else if(collObj instanceof List) {
            // isDreSpecific, inherited from TSCollection, makes list keys the list's own elements;
            // otherwise a three-element list yields [0,1,2]. A held object that is neither map nor
            // list gives an empty key list.
            if(isDreSpecific)
                return new TSCollection(collObj);
            else {
                for (int ind = 0; ind < ((TSArrayList) collObj).size(); ind++) {
                    keysList.add(ind);
                }
            }
        }
        return new TSCollection(keysList);
    }

    @Override
    public void update(Object key, Object val){
        // Applies the validate rules to a single update. The checks run before super.update, so a
        // rejected key or value is reported before the collection changes.
        if(collObj instanceof Map && ((!(key instanceof String)) || val instanceof List || val instanceof Map || val instanceof TSCollection)) {
            ErrorConstants.fileError(139, "specialVariableModificationDenied", "SpecialVariableErrordueToNestedColl", new String[]{}, -1);
        } else if(collObj instanceof List && (val instanceof List || val instanceof Map || val instanceof TSCollection)) {
            ErrorConstants.fileError(139, "specialVariableModificationDenied", "SpecialVariableErrordueToNestedColl", new String[]{}, -1);

        }
        super.update(key,val);
    }

    @Override
    public void insertall(Object val) {
        try {
            // A TSCollection argument is unwrapped so its inner map or list is what gets validated
            // and merged.
            if(val instanceof TSCollection) {
                val = ((TSCollection) val).getObj();
            }
            // val must match the held kind; merging a list into a map, or any other exception from
            // the casts, lands in the catch and is reported as error 139, like a nesting
            // violation.
            if(collObj instanceof Map) {
                validate((Map) val);
                ((Map) collObj).putAll((Map) val);
            } else if(collObj instanceof List) {
                validate((List) val);
                ((List) collObj).addAll((ArrayList)val);
            } else {
                // With nothing held, a new Collection validates val and wraps it.
                this.collObj = new Collection(val).getObj();
            }
        } catch(Exception e) {
            ErrorConstants.fileError(139, "specialVariableModificationDenied" , "SpecialVariableErrordueToNestedColl", new String[]{}, -1);
        }
    }
    /**
     * Like duplicate(), but returns a Collection, so the copy is revalidated by the constructor;
     * here any Map, not only a TSHashMap, takes the map branch.
     */
    public Collection returnClone(){
        if(collObj == null) {
            return new Collection();
        }
        if(collObj instanceof Map) {
            return new Collection(new TSHashMap((Map) collObj));
        }
        return new Collection(new TSArrayList((List) collObj));
    }
}
