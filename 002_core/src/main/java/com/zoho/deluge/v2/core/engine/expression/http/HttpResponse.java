/*
 * Holds a finished HTTP exchange as a Deluge value: the status code, the body decoded by the
 * engine and the merged response headers. getValue and getTextValue expose the body, while the
 * status and headers are reached only through getSubField with a two-part path.
 * getSubFieldReturnType gives the matching static types for the same names. Memory accounting
 * reports zero size for this object.
 */
package com.zoho.deluge.v2.core.engine.expression.http;

import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeCustomObject;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.KeyValueObject;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class HttpResponse extends DelugeCustomObject{
  /**
   * Status code from the status line; it stays 0 when the no-argument constructor is used.
   */
  int status;
  /**
   * A DelugeCollection, DelugeFile or DelugeText chosen by the engine from the Content-Type, or
   * null when the reply had no typed body.
   */
  DelugeObject value;
  /**
   * One entry per header name, with repeated values already joined with ", ".
   */
  Map<String,String> headers;

  public HttpResponse(){
    
  }
  public HttpResponse(int status, Map<String,String> headers){
    this.status = status;
    this.headers = headers;
  }
  public HttpResponse(int status,DelugeObject value,  Map<String,String> headers){
    this.status = status;
    this.value = value;
    this.headers = headers;
  }

  @Override
  public String toString(){
    return status + "  ::  " + value + " :: " + headers;
  }
  @Override
  public void addObjectCreationMemory() {
  }

  @Override
  public @NonNull String getTextValue() {
    // Falls back to the literal text "null" when there is no body.
    return (value!=null)?value.toString():"null";
  }

  /**
   * Only path[1] is read, compared case-insensitively, so {"resp","Status"} gives the status as a
   * DelugeNumber. Any other path length or name throws VARIABLE_DOES_NOT_EXIST.
   */
  public DelugeObject getSubField(String[] path) {
    if(path.length==2){
      if("status".equalsIgnoreCase(path[1])){
        return  DelugeNumber.getValueFromJavaObject(status);
      } else if("headers".equalsIgnoreCase(path[1])){
        // A fresh map is built on each call, with each header name and value wrapped as
        // DelugeText.
        DelugeCollection headerMap = new DelugeCollection(DelugeHashMap.class);
        headers.forEach((name, value) -> headerMap.cInsert(new KeyValueObject(new DelugeText(name), new DelugeText(value))));
        return headerMap;
      } 
    }
    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
  }

  @Override
  public DelugeObject getValue() {
    return value;
  }

  /**
   * Lists the three body types ApacheHttpEngine can produce, so callers can type-check getValue.
   */
  public static Set<Class<?>> getReturnType() {
    Set<Class<?>> returnType = new HashSet<>();
    returnType.add(DelugeText.class);
    returnType.add(DelugeCollection.class);
    returnType.add(DelugeFile.class);
    return returnType;
  }

  public void setValue(DelugeObject value) {
    this.value = value;
  }

  /**
   * Mirrors getSubField for type checking: it accepts the same names and path length and throws
   * the same exception otherwise.
   */
  public static Set<Class<? extends DelugeObject>> getSubFieldReturnType(String[] path) {
    if(path.length==2){
      Set<Class<? extends DelugeObject>> returnType = new HashSet<>();
      if("status".equalsIgnoreCase(path[1])){
        returnType.add(DelugeNumber.class);
      } else if("headers".equalsIgnoreCase(path[1])) {
        returnType.add(DelugeCollection.class);
      } else {
        throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
      }
      return returnType;
    }
    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
  }

  @Override
  public int memSize() {
    return 0;
  }

  @Override
  public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
    // Registers itself as visited and counts nothing beyond memSize, which is 0, so the wrapped
    // body and headers add no memory.
    visitedObjectList.add(this);
    return memSize();
  }

  @Override
  public @NonNull Object getJavaObject() {
    return null;
  }

  @Override
  public ExecutionLogger.DataType getObjectDataType() {
    return ExecutionLogger.DataType.HTTP_RESPONSE;
  }

  @Override
  public DelugeObject duplicate() {
      return null;
  }
}
