/*
 * Holds a DSA public key as its domain parameters and public value y; the empty constructor leaves
 * both null.
 */
package com.solrilor.nfast.marshall;

/** A DSA public key. */
public class M_KeyType_Data_DSAPublic implements M_KeyType_Data
{
  public M_DSADiscreteLogGroup dlg;
  public M_Bignum y;

  public M_KeyType_Data_DSAPublic() {}
  public M_KeyType_Data_DSAPublic(M_DSADiscreteLogGroup dlg, M_Bignum y) { this.dlg = dlg; this.y = y; }
}
