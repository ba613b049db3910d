/*
 * Holds a Diffie-Hellman private key as its group and private value x; the empty constructor
 * leaves both null.
 */
package com.solrilor.nfast.marshall;

/** A Diffie-Hellman private key. */
public class M_KeyType_Data_DHPrivate implements M_KeyType_Data
{
  public M_DiscreteLogGroup dlg;
  public M_Bignum x;

  public M_KeyType_Data_DHPrivate() {}
  public M_KeyType_Data_DHPrivate(M_DiscreteLogGroup dlg, M_Bignum x) { this.dlg = dlg; this.x = x; }
}
