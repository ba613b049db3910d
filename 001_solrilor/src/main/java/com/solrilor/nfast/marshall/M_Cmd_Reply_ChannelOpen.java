/*
 * Carries the ID of the opened channel and the IV it returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of ChannelOpen. */
public class M_Cmd_Reply_ChannelOpen implements java.io.Serializable
{
  public M_KeyID idch;
  public M_IV new_iv;

  public M_Cmd_Reply_ChannelOpen() {}
}
