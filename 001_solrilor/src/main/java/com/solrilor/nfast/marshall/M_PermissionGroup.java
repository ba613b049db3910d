package com.solrilor.nfast.marshall;

/** One group of an ACL. */
public class M_PermissionGroup implements java.io.Serializable
{
  public long flags;
  public M_UseLimit[] limits;
  public M_Action[] actions;

  public M_PermissionGroup() {}
}
