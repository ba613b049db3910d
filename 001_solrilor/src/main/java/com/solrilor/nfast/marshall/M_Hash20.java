package com.solrilor.nfast.marshall;

/** A 20-byte hash. */
public class M_Hash20 implements java.io.Serializable
{
  public byte[] value;

  public M_Hash20() {}
}
