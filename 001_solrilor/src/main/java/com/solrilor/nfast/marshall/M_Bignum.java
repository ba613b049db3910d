/*
 * Wraps a BigInteger so that a big number can travel inside a serialized command.
 */
package com.solrilor.nfast.marshall;

/** An unsigned big number. */
public class M_Bignum implements java.io.Serializable
{
  public java.math.BigInteger value;

  public M_Bignum() {}
  public M_Bignum(java.math.BigInteger value) { this.value = value; }
}
