package com.solrilor.nfast.marshall;

/** A use limit of a permission group. */
public class M_UseLimit implements java.io.Serializable
{
  public M_UseLimit() {}
}
