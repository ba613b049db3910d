/*
 * Carries the block of random bytes the module returned.
 */
package com.solrilor.nfast.marshall;

/** Reply of GenerateRandom. */
public class M_Cmd_Reply_GenerateRandom implements java.io.Serializable
{
  public M_ByteBlock data;

  public M_Cmd_Reply_GenerateRandom() {}
}
