/*
 * Serializable argument holder for opening a channel on a module. The convenience constructor
 * leaves key and given_iv null, to be set together with their flags bits.
 */
package com.solrilor.nfast.marshall;

/** Arguments of ChannelOpen; flags bit 1: key given, bit 2: given_iv given. */
public class M_Cmd_Args_ChannelOpen implements java.io.Serializable
{
  public M_ModuleID module;
  public long type;
  public long flags;
  public long mode;
  public long mech;
  public M_KeyID key;
  public M_IV given_iv;

  public M_Cmd_Args_ChannelOpen() {}
  public M_Cmd_Args_ChannelOpen(M_ModuleID module, long type, long flags, long mode, long mech) { this.module = module; this.type = type; this.flags = flags; this.mode = mode; this.mech = mech; }
}
