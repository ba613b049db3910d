package com.solrilor.nfast.marshall;

/** What key to generate: its type and its parameters. */
public class M_KeyGenParams implements java.io.Serializable
{
  public long type;
  public java.io.Serializable params;

  public M_KeyGenParams() {}
}
