package com.solrilor.nfast.marshall;

/** Reply of FIPSAuth: the hash that certificates of this authorisation carry. */
public class M_Cmd_Reply_FIPSAuth implements java.io.Serializable
{
  public M_Hash keyhash;

  public M_Cmd_Reply_FIPSAuth() {}
}
