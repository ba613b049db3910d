package com.solrilor.nfast.marshall;

import com.solrilor.nfast.NFException;

/** MarshallTypeError exception
 */
public class MarshallTypeError extends NFException
{
  /** Default constructor.
   */
  public MarshallTypeError() { super(); }

  /** Constructor specifying a message.
   * @param msg Optional message to the user
   */
  public MarshallTypeError(String msg) { super(msg); }
}
