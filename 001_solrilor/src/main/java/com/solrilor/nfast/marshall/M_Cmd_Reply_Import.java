/*
 * Carries the module ID given to an imported key.
 */
package com.solrilor.nfast.marshall;

/** Reply of Import. */
public class M_Cmd_Reply_Import implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Reply_Import() {}
}
