package com.solrilor.nfast.marshall;

/** Parameters of a random key to generate. */
public class M_KeyType_GenParams_Random implements java.io.Serializable
{
  public M_Word lenbytes;

  public M_KeyType_GenParams_Random() {}
}
