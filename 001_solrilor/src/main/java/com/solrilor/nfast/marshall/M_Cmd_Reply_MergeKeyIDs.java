/*
 * Carries the key ID that a merge command returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of MergeKeyIDs. */
public class M_Cmd_Reply_MergeKeyIDs implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Reply_MergeKeyIDs() {}
}
