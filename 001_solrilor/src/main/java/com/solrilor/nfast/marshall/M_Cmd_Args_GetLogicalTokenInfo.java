/*
 * Carries a logical token id, such as the one SecurityWorld.loadLogicalToken returns.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GetLogicalTokenInfo. */
public class M_Cmd_Args_GetLogicalTokenInfo implements java.io.Serializable
{
  public M_KeyID idkt;

  public M_Cmd_Args_GetLogicalTokenInfo() {}
}
