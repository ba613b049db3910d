/*
 * Carries the module IDs of the private and public halves of a generated key pair.
 */
package com.solrilor.nfast.marshall;

/** Reply of GenerateKeyPair. */
public class M_Cmd_Reply_GenerateKeyPair implements java.io.Serializable
{
  public M_KeyID keypriv;
  public M_KeyID keypub;

  public M_Cmd_Reply_GenerateKeyPair() {}
}
