package com.zoho.deluge.collectionobject;

/**
 * Exception thrown when parsing a collection string fails
 * 
 *
 */
public class TSException extends Exception
{
  /**
   * Exception with message.
   * @param message
   */
  public TSException(String message)
  {
    // Checked exception raised by the TSArrayList and TSHashMap parsers on malformed text; the
    // message names the expected token.
    super(message);
  }

  /**
   * Exception with cause of exception.
   * @param cause
   */
  public TSException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Exception with message and cause.
   * @param message
   * @param cause
   */
  public TSException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
