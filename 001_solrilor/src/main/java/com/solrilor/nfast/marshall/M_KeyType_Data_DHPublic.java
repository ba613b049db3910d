/*
 * Holds a Diffie-Hellman public key as its group and public value gx; the empty constructor leaves
 * both null.
 */
package com.solrilor.nfast.marshall;

/** A Diffie-Hellman public key. */
public class M_KeyType_Data_DHPublic implements M_KeyType_Data
{
  public M_DiscreteLogGroup dlg;
  public M_Bignum gx;

  public M_KeyType_Data_DHPublic() {}
  public M_KeyType_Data_DHPublic(M_DiscreteLogGroup dlg, M_Bignum gx) { this.dlg = dlg; this.gx = gx; }
}
