/*
 * Wraps a 64-bit block as the IV of a block-cipher mechanism.
 */
package com.solrilor.nfast.marshall;

/** A 64-bit IV. */
public class M_Mech_IV_Generic64 implements java.io.Serializable
{
  public M_Block64 iv;

  public M_Mech_IV_Generic64() {}
}
