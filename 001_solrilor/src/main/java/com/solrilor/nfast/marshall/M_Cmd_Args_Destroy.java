/*
 * Names by id the module object that SecurityWorld.destroy frees.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Destroy. */
public class M_Cmd_Args_Destroy implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Args_Destroy() {}
}
