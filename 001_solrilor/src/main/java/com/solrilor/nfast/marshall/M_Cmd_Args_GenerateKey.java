/*
 * Holds the target module, generation parameters and access control list for one key.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GenerateKey (203). */
public class M_Cmd_Args_GenerateKey implements java.io.Serializable
{
  public M_ModuleID module;
  public M_KeyGenParams params;
  public M_ACL acl;

  public M_Cmd_Args_GenerateKey() {}
}
