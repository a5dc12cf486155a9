/*
 * Wraps a returned value with a status number and optional headers, and records the value's
 * runtime class. Getters return the value as is, as its string form, or cast to a map, list, file
 * or collection type. The typed getters cast without checking, so a value of another type throws
 * ClassCastException, while a null value comes back as null.
 */
package com.zoho.deluge.response;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.file.File;

public class ResponseObject {
  Object response;
  public int status;
  public Object headerMap;
  File file;
  public  Class className;
  public Object collObj = null;


  public ResponseObject(Object colobj, int status, Object headerMap ) {
    // A null value leaves both collObj and className null, so toString, getValueAsString and
    // fetchClass then return null.
    if(colobj!=null){
      className = colobj.getClass();
      collObj = colobj;
    }
    this.status = status;
    this.headerMap = headerMap;
  }

  public ResponseObject(Object colobj, int status) {
    if(colobj!=null){
      className = colobj.getClass();
      collObj = colobj;
    }
    this.status = status;
    this.headerMap = null;
  }

public Object getObj(){
  return collObj;
}

  public int status() {
    return status;
  }

	 public Object responseHeaders() {
		return headerMap;
	 }

 
  @Override
  public String toString() {
    if (collObj == null )  {
      return null;
    }
    return collObj.toString();
  }
  public Class fetchClass() {
    if (className ==null) {
      return null;
    }
    return className;
  }

  public TSHashMap getValueAsMap() {
    return  ((TSHashMap)collObj);
  }
  public TSArrayList getValueAsList() {
    return  ((TSArrayList)collObj);
  }
  public Object getValueAsFile() {
    return  ((File)collObj);
  }
  public Object getValueAsCollection() {
    // Any value that is not a TSHashMap is cast to TSCollection, which throws ClassCastException
    // for other types.
    if(collObj instanceof TSHashMap)
    {
      return  ((TSHashMap)collObj);
    }
    return  ((TSCollection)collObj);
  }
  public String getValueAsString() {
    if (collObj == null) {
      return null;
    }
    return collObj.toString();
  }
}
