package com.solrilor.nfast.marshall;

/** The access control list of a key: its permission groups. */
public class M_ACL implements java.io.Serializable
{
  public M_PermissionGroup[] groups;

  public M_ACL() {}
}
