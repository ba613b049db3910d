/*
 * Names the key whose material SecurityWorld.export asks the module for.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Export. */
public class M_Cmd_Args_Export implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Args_Export() {}
}
