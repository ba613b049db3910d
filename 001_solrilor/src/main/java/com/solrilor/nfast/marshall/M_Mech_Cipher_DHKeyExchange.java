package com.solrilor.nfast.marshall;

/** The peer's public value of a Diffie-Hellman exchange. */
public class M_Mech_Cipher_DHKeyExchange implements java.io.Serializable
{
  public M_Bignum gx;

  public M_Mech_Cipher_DHKeyExchange() {}
}
