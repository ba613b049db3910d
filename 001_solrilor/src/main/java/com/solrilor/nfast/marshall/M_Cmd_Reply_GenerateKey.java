/*
 * Carries the module ID of the key a generate command made.
 */
package com.solrilor.nfast.marshall;

/** Reply of GenerateKey. */
public class M_Cmd_Reply_GenerateKey implements java.io.Serializable
{
  public M_KeyID key;

  public M_Cmd_Reply_GenerateKey() {}
}
