/*
 * Carries a key's type number and its hash, as the module returned them.
 */
package com.solrilor.nfast.marshall;

/** Reply of GetKeyInfo. */
public class M_Cmd_Reply_GetKeyInfo implements java.io.Serializable
{
  public long type;
  public M_Hash hash;

  public M_Cmd_Reply_GetKeyInfo() {}
}
