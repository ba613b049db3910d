/*
 * Holds key material, its access control list and application data for the target module.
 */
package com.solrilor.nfast.marshall;

/** Arguments of Import. */
public class M_Cmd_Args_Import implements java.io.Serializable
{
  public M_ModuleID module;
  public M_KeyData data;
  public M_ACL acl;
  public M_AppData appdata;

  public M_Cmd_Args_Import() {}
}
