package com.solrilor.nfast.marshall;

/** Reply of ModuleInfo: state 1 is usable; flags 1 is strict FIPS 140 mode. */
public class M_Cmd_Reply_ModuleInfo implements java.io.Serializable
{
  public long state;
  public long flags;
  public long nslots;

  public M_Cmd_Reply_ModuleInfo() {}
}
