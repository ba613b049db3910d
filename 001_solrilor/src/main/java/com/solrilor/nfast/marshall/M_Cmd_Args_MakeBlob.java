package com.solrilor.nfast.marshall;

/** Arguments of MakeBlob (206): idkt null makes a module-protected blob. */
public class M_Cmd_Args_MakeBlob implements java.io.Serializable
{
  public M_KeyID key;
  public M_KeyID idkt;

  public M_Cmd_Args_MakeBlob() {}
}
