package com.solrilor.nfast.marshall;

/** An RSA ciphertext or signature. */
public class M_Mech_Cipher_RSApPKCS1 implements java.io.Serializable
{
  public M_Bignum m;

  public M_Mech_Cipher_RSApPKCS1() {}
}
