/*
 * Carries the id of the key whose information the command requests.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GetKeyInfo. */
public class M_Cmd_Args_GetKeyInfo implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Args_GetKeyInfo() {}
}
