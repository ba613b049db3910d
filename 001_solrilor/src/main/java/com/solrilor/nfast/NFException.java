package com.solrilor.nfast;

/** An error reported by the module, its connection or the security world. */
public class NFException extends Exception
{
  public NFException() { super(); }

  public NFException(String msg) { super(msg); }
}
