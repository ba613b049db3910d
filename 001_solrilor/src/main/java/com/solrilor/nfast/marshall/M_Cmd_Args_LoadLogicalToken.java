package com.solrilor.nfast.marshall;

/** Arguments of LoadLogicalToken (202): the card in a slot and its passphrase. */
public class M_Cmd_Args_LoadLogicalToken implements java.io.Serializable
{
  public M_ModuleID module;
  public long slot;
  public M_ByteBlock pp;

  public M_Cmd_Args_LoadLogicalToken() {}
}
