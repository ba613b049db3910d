package com.solrilor.nfast.marshall;

/** Reply of GetKeyInfoEx: the key's type and length in bits. */
public class M_Cmd_Reply_GetKeyInfoEx implements java.io.Serializable
{
  public long type;
  public M_Word length;

  public M_Cmd_Reply_GetKeyInfoEx() {}
}
