/*
 * Carries the ID of the logical token the module loaded.
 */
package com.solrilor.nfast.marshall;

/** Reply of LoadLogicalToken. */
public class M_Cmd_Reply_LoadLogicalToken implements java.io.Serializable
{
  public M_KeyID idkt;

  public M_Cmd_Reply_LoadLogicalToken() {}
}
