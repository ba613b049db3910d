package com.solrilor.nfast.marshall;

/** A block of bytes of any length. */
public class M_ByteBlock implements java.io.Serializable
{
  public byte[] value;

  public M_ByteBlock() {}
  public M_ByteBlock(byte[] value) { this.value = value; }
}
