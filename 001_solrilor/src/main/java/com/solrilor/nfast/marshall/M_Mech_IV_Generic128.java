/*
 * Wraps a 128-bit block as the IV of a block-cipher mechanism.
 */
package com.solrilor.nfast.marshall;

/** A 128-bit IV. */
public class M_Mech_IV_Generic128 implements java.io.Serializable
{
  public M_Block128 iv;

  public M_Mech_IV_Generic128() {}
}
