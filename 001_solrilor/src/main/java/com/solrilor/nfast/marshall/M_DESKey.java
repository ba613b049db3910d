package com.solrilor.nfast.marshall;

/** The 8 bytes of a DES key. */
public class M_DESKey implements java.io.Serializable
{
  public byte[] value;

  public M_DESKey() {}
}
