package com.solrilor.nfast.marshall;

/** The module's reply to a command: a status, its detail, and the reply arguments when the status is 0. */
public class M_Reply implements java.io.Serializable
{
  public long cmd;
  public long status;
  public String errorinfo;
  public java.io.Serializable reply;

  public M_Reply() {}
}
