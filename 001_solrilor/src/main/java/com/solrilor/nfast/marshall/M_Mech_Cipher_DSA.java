/*
 * Holds a DSA signature as its two big numbers r and s.
 */
package com.solrilor.nfast.marshall;

/** A DSA signature. */
public class M_Mech_Cipher_DSA implements java.io.Serializable
{
  public M_Bignum r;
  public M_Bignum s;

  public M_Mech_Cipher_DSA() {}
}
