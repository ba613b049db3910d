/*
 * Holds the DSA domain parameters p, q and g as big numbers; the three-argument constructor sets
 * all of them, and the empty one leaves them null.
 */
package com.solrilor.nfast.marshall;

/** The group of a DSA key. */
public class M_DSADiscreteLogGroup implements java.io.Serializable
{
  public M_Bignum p;
  public M_Bignum q;
  public M_Bignum g;

  public M_DSADiscreteLogGroup() {}
  public M_DSADiscreteLogGroup(M_Bignum p, M_Bignum q, M_Bignum g) { this.p = p; this.q = q; this.g = g; }
}
