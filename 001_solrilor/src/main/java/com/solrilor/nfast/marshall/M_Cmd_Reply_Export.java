/*
 * Carries the exported key's type and material as key data.
 */
package com.solrilor.nfast.marshall;

/** Reply of Export. */
public class M_Cmd_Reply_Export implements java.io.Serializable
{
  public M_KeyData data;

  public M_Cmd_Reply_Export() {}
}
