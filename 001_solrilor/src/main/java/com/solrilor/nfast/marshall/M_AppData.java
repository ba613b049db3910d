package com.solrilor.nfast.marshall;

/** Application data kept with a key. */
public class M_AppData implements java.io.Serializable
{
  public byte[] value;

  public M_AppData() {}
}
