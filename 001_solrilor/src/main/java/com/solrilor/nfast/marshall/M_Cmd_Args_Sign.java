/*
 * Carries the key id, mechanism and plaintext of a Sign command.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Sign. */
public class M_Cmd_Args_Sign implements java.io.Serializable
{
  public long flags;
  public M_KeyID key;
  public long mech;
  public M_PlainText plain;

  public M_Cmd_Args_Sign() {}
}
