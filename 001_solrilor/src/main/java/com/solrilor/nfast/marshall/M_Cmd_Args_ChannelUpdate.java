package com.solrilor.nfast.marshall;

/** Arguments of ChannelUpdate; flags 1 is the final update. */
public class M_Cmd_Args_ChannelUpdate implements java.io.Serializable
{
  public long flags;
  public M_KeyID idch;
  public M_ByteBlock input;

  public M_Cmd_Args_ChannelUpdate() {}
  public M_Cmd_Args_ChannelUpdate(long flags, M_KeyID idch, M_ByteBlock input) { this.flags = flags; this.idch = idch; this.input = input; }
}
