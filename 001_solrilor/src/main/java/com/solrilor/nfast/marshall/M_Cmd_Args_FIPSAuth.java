package com.solrilor.nfast.marshall;

/** Arguments of FIPSAuth (208): authorisation from the card in a slot. */
public class M_Cmd_Args_FIPSAuth implements java.io.Serializable
{
  public M_ModuleID module;
  public long slot;

  public M_Cmd_Args_FIPSAuth() {}
}
