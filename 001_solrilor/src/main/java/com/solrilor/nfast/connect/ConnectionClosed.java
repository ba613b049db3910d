package com.solrilor.nfast.connect;

/** The connection to the module is closed. */
public class ConnectionClosed extends ClientException
{
  public ConnectionClosed() { super(); }

  public ConnectionClosed(String msg) { super(msg); }
}
