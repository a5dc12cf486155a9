/*
 * Checked exception for collection errors, carrying a message, a cause, or both; list-text parsing
 * throws it on malformed input.
 */
package com.zoho.deluge.v2.core.object.collection;

public class CollectionException extends Exception {
  public CollectionException(String message) {
    super(message);
  }

  public CollectionException(Throwable exception) {
    super(exception);
  }

  public CollectionException(String message, Throwable exception) {
    super(message, exception);
  }
}
