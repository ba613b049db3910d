/*
 * Holds an RSA public key as its public exponent e and modulus n.
 */
package com.solrilor.nfast.marshall;

/** An RSA public key. */
public class M_KeyType_Data_RSAPublic implements M_KeyType_Data
{
  public M_Bignum e;
  public M_Bignum n;

  public M_KeyType_Data_RSAPublic() {}
  public M_KeyType_Data_RSAPublic(M_Bignum e, M_Bignum n) { this.e = e; this.n = n; }
}
