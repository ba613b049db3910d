package com.solrilor.nfast.connect;

import com.solrilor.nfast.NFException;

/** A failure of the client side of the connection to the module. */
public class ClientException extends NFException
{
  public ClientException() { super(); }

  public ClientException(String msg) { super(msg); }
}
