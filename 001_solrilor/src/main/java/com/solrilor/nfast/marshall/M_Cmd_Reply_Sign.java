/*
 * Carries the signature that a sign command returned, as ciphertext.
 */
package com.solrilor.nfast.marshall;

/** Reply of Sign. */
public class M_Cmd_Reply_Sign implements java.io.Serializable
{
  public M_CipherText sig;

  public M_Cmd_Reply_Sign() {}
}
