/*
 * Carries the key id for a GetKeyInfoEx command, serialized like the other argument holders.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GetKeyInfoEx. */
public class M_Cmd_Args_GetKeyInfoEx implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Args_GetKeyInfoEx() {}
}
