/*
 * Holds the requested number of random bytes as an M_Word.
 */
package com.solrilor.nfast.marshall;

/** Arguments of GenerateRandom. */
public class M_Cmd_Args_GenerateRandom implements java.io.Serializable
{
  public M_Word lenbytes;

  public M_Cmd_Args_GenerateRandom() {}
}
