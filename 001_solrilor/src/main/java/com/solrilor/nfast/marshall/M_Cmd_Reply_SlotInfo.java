package com.solrilor.nfast.marshall;

/** Reply of SlotInfo: the slot state, flags (0x10000: the card needs a passphrase), and the card set of an operator card. */
public class M_Cmd_Reply_SlotInfo implements java.io.Serializable
{
  public long state;
  public long flags;
  public M_Hash hkcs;
  public String name;

  public M_Cmd_Reply_SlotInfo() {}
}
