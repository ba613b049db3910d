package com.solrilor.nfast.marshall;

/** A 16-byte hash. */
public class M_Hash16 implements java.io.Serializable
{
  public byte[] value;

  public M_Hash16() {}
}
