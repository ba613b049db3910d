package com.solrilor.nfast.marshall;

/** The group of a Diffie-Hellman key. */
public class M_DiscreteLogGroup implements java.io.Serializable
{
  public M_Bignum p;
  public M_Bignum g;

  public M_DiscreteLogGroup() {}
  public M_DiscreteLogGroup(M_Bignum p, M_Bignum g) { this.p = p; this.g = g; }
}
