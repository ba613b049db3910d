/*
 * Like GenerateKey, but with separate access control lists for the private and public halves.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GenerateKeyPair (204). */
public class M_Cmd_Args_GenerateKeyPair implements java.io.Serializable
{
  public M_ModuleID module;
  public M_KeyGenParams params;
  public M_ACL aclpriv;
  public M_ACL aclpub;

  public M_Cmd_Args_GenerateKeyPair() {}
}
