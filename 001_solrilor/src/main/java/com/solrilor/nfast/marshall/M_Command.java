package com.solrilor.nfast.marshall;

/** A command to the module: its code, flags, arguments and optional certificates. */
public class M_Command implements java.io.Serializable
{
  public long cmd;
  public long flags;
  public java.io.Serializable args;
  public M_CertificateList certs;
  public M_Tag tag;

  public M_Command() {}
  public M_Command(long cmd, long flags, java.io.Serializable args) { this.cmd = cmd; this.flags = flags; this.args = args; }
}
