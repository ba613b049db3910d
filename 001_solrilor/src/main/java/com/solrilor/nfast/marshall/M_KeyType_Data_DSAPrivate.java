/*
 * Holds a DSA private key as its domain parameters and private value x; the empty constructor
 * leaves both null.
 */
package com.solrilor.nfast.marshall;

/** A DSA private key. */
public class M_KeyType_Data_DSAPrivate implements M_KeyType_Data
{
  public M_DSADiscreteLogGroup dlg;
  public M_Bignum x;

  public M_KeyType_Data_DSAPrivate() {}
  public M_KeyType_Data_DSAPrivate(M_DSADiscreteLogGroup dlg, M_Bignum x) { this.dlg = dlg; this.x = x; }
}
