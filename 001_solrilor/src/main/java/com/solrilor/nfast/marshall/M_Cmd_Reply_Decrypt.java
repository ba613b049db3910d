/*
 * Carries the plaintext, with its type, that a decrypt command returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of Decrypt. */
public class M_Cmd_Reply_Decrypt implements java.io.Serializable
{
  public M_PlainText plain;

  public M_Cmd_Reply_Decrypt() {}
}
