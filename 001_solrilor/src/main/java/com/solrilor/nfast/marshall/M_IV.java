package com.solrilor.nfast.marshall;

/** An IV and its mechanism. */
public class M_IV implements java.io.Serializable
{
  public long mech;
  public java.io.Serializable iv;

  public M_IV() {}
}
