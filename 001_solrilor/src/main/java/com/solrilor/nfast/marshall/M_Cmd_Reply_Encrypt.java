/*
 * Carries the ciphertext that an encrypt command returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of Encrypt. */
public class M_Cmd_Reply_Encrypt implements java.io.Serializable
{
  public M_CipherText cipher;

  public M_Cmd_Reply_Encrypt() {}
}
