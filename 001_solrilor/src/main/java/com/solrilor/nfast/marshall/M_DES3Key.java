package com.solrilor.nfast.marshall;

/** The 24 bytes of a three-key triple-DES key. */
public class M_DES3Key implements java.io.Serializable
{
  public byte[] value;

  public M_DES3Key() {}
}
