/*
 * Holds the 20-byte hash value of a SHA-1 based signature.
 */
package com.solrilor.nfast.marshall;

/** An HMAC-SHA1 signature. */
public class M_Mech_Cipher_SHA1Hash implements java.io.Serializable
{
  public M_Hash20 h;

  public M_Mech_Cipher_SHA1Hash() {}
}
