/*
 * Names the module to query; SecurityWorld's constructor sends it for module 1.
 */
package com.solrilor.nfast.marshall;

/** Arguments of ModuleInfo (200). */
public class M_Cmd_Args_ModuleInfo implements java.io.Serializable
{
  public M_ModuleID module;

  public M_Cmd_Args_ModuleInfo() {}
}
