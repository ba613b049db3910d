/*
 * Serializable holder of a Decrypt request: a key id, a mechanism and a ciphertext.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Decrypt. */
public class M_Cmd_Args_Decrypt implements java.io.Serializable
{
  public long flags;
  public M_KeyID key;
  public long mech;
  public M_CipherText cipher;
  public long reply_type;

  public M_Cmd_Args_Decrypt() {}
}
