package com.solrilor.nfast.marshall;

/** Arguments of LoadBlob (207): idkt null loads a module-protected blob. */
public class M_Cmd_Args_LoadBlob implements java.io.Serializable
{
  public M_ModuleID module;
  public M_ByteBlock blob;
  public M_KeyID idkt;

  public M_Cmd_Args_LoadBlob() {}
}
