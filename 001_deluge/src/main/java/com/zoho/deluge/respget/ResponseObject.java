package com.zoho.deluge.respget;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.file.File;

/**
 * Holds one response value with its status and headers. When the value is null, className and
 * collObj both stay null.
 */
public class ResponseObject {

    Object response;
    public int status;
    public Object headerMap;
    File file;

    public Class className;
    public Object collObj = null;

    /**
     * This parameterized constructor is to set response 
     * 
     * @param colobj This collObj accepts response value in collection type 
     * @param status  This param is to set the response status
     * @param headerdelugeMap  This param is to set headers
     */
    public ResponseObject(Object colobj, int status, Object headerdelugeMap) {
        // A null value leaves className and collObj unset, so fetchClass, toString and
        // getValueAsString all return null for it.
        if (colobj != null) {
        this.className = colobj.getClass();
        this.collObj = colobj;
        }
        this.status = status;
        this.headerMap = headerdelugeMap;
    }

    /**
     * This constructor is to set response 
     * 
     * @param colobj This obj accepts response value 
     * @param status  This param is to set the response status
     */
    public ResponseObject(Object colobj, int status) {
        if (colobj != null) {
        this.className = colobj.getClass();
        this.collObj = colobj;
        }
        this.status = status;
        this.headerMap = null;
    }

    /**
     * This method is to return the response value
     * @return collObj
     */
    public Object getObj() {
        return collObj;
    }

    /**
     * This method is to return the response status
     * @return status
     */
    public int status() {
        return this.status;
    }

    /**
     * This method is to return the value of headers
     * @return headerMap 
     */
    public Object responseHeaders() {
        return this.headerMap;
    }

    /**
     * toString method, override the default method ,Return respget as a String
     * 
     */
    @Override
    public String toString() {
        // An absent value gives a null reference rather than the text "null".
        if (collObj == null)
            return null;
        return collObj.toString();
    }

    /**
     * This method is used to fetch the data type of the response
     * 
     * @return the class of the response value, or null if there is none
     */
    public Class fetchClass() {
        if (this.className == null) {
            return null;
        }
        return this.className;
    }

    /**
     * This method is used to represent the value of the response as a Deluge
     * Map.
     */
    public TSHashMap getValueAsMap() {
        // Throws ClassCastException when the value is not a TSHashMap. A null value passes through
        // as null.
        return (TSHashMap) collObj;
    }

    /**
     * This method is used to represent the value of the response as a Deluge
     * List.
     */
    public TSArrayList getValueAsList() {
        // Throws ClassCastException when the value is not a TSArrayList.
        return (TSArrayList) collObj;
    }

    /**
     *This method is used to represent the value of the response as a File.
     */
    public Object getValueAsFile() {
        // Throws ClassCastException when the value is not a File.
        return (File)collObj;
    }

    /**
     * This method is used to represent the value of the response in collection
     * type.
     */
    public Object getValueAsCollection() {
        // Any value that is not a TSHashMap is cast to TSCollection, so other types throw
        // ClassCastException here.
        if (collObj instanceof TSHashMap) {
            return (TSHashMap) collObj;
        } else{
            return (TSCollection) collObj;
        }
    }

    /**
     * This method is used to represent the value of the response in string
     * type.
     */
    public String getValueAsString() {
        if (collObj == null)
            return null;
        return collObj.toString();
    }

}
