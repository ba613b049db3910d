/*
 * Carries a verify command's flags, key ID, mechanism, plaintext and the signature checked against
 * it.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Verify. */
public class M_Cmd_Args_Verify implements java.io.Serializable
{
  public long flags;
  public M_KeyID key;
  public long mech;
  public M_PlainText plain;
  public M_CipherText sig;

  public M_Cmd_Args_Verify() {}
}
