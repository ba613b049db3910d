/*
 * Carries the array of key ids given to a MergeKeyIDs command.
 */
package com.solrilor.nfast.marshall;

/** Arguments of MergeKeyIDs (205). */
public class M_Cmd_Args_MergeKeyIDs implements java.io.Serializable
{
  public M_KeyID[] keys;

  public M_Cmd_Args_MergeKeyIDs() {}
}
