/*
 * Carries a 128-bit block as a byte array in serialized commands.
 */
package com.solrilor.nfast.marshall;

/** A 128-bit block. */
public class M_Block128 implements java.io.Serializable
{
  public byte[] value;

  public M_Block128() {}
}
