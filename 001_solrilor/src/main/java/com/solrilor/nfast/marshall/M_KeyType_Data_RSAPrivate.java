/*
 * Holds an RSA private key as the primes p and q, the two CRT exponents, the CRT coefficient and
 * the public exponent e; it has no field for the modulus or for the private exponent.
 */
package com.solrilor.nfast.marshall;

/** An RSA private key in CRT form. */
public class M_KeyType_Data_RSAPrivate implements M_KeyType_Data
{
  public M_Bignum p;
  public M_Bignum q;
  public M_Bignum dmp1;
  public M_Bignum dmq1;
  public M_Bignum iqmp;
  public M_Bignum e;

  public M_KeyType_Data_RSAPrivate() {}
  public M_KeyType_Data_RSAPrivate(M_Bignum p, M_Bignum q, M_Bignum dmp1, M_Bignum dmq1, M_Bignum iqmp, M_Bignum e) { this.p = p; this.q = q; this.dmp1 = dmp1; this.dmq1 = dmq1; this.iqmp = iqmp; this.e = e; }
}
