/*
 * Carries the output bytes that one channel update returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of ChannelUpdate. */
public class M_Cmd_Reply_ChannelUpdate implements java.io.Serializable
{
  public M_ByteBlock output;

  public M_Cmd_Reply_ChannelUpdate() {}
}
