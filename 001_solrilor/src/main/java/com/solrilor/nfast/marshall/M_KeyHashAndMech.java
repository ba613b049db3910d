package com.solrilor.nfast.marshall;

/** The hash of a key and a mechanism. */
public class M_KeyHashAndMech implements java.io.Serializable
{
  public M_Hash hash;
  public long mech;

  public M_KeyHashAndMech() {}
}
