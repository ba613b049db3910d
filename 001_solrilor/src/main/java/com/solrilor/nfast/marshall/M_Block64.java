/*
 * Carries a 64-bit block as a byte array in serialized commands.
 */
package com.solrilor.nfast.marshall;

/** A 64-bit block. */
public class M_Block64 implements java.io.Serializable
{
  public byte[] value;

  public M_Block64() {}
}
