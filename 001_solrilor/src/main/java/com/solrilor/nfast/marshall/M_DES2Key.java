package com.solrilor.nfast.marshall;

/** The 16 bytes of a two-key triple-DES key. */
public class M_DES2Key implements java.io.Serializable
{
  public byte[] value;

  public M_DES2Key() {}
}
