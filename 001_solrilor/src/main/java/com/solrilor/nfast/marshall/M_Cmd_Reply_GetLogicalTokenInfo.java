package com.solrilor.nfast.marshall;

/** Reply of GetLogicalTokenInfo; state 1 is usable. */
public class M_Cmd_Reply_GetLogicalTokenInfo implements java.io.Serializable
{
  public long state;

  public M_Cmd_Reply_GetLogicalTokenInfo() {}
}
