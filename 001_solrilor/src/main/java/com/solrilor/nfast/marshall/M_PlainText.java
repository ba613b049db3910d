package com.solrilor.nfast.marshall;

/** A plaintext and its type. */
public class M_PlainText implements java.io.Serializable
{
  public long type;
  public java.io.Serializable data;

  public M_PlainText() {}
}
