package com.solrilor.nfast.marshall;

/** A certificate attached to a command. */
public class M_Certificate implements java.io.Serializable
{
  public long type;
  public M_Hash keyhash;

  public M_Certificate() {}
}
