package com.solrilor.nfast.marshall;

/** Parameters of a DSA key pair to generate; flags 1 means dlg is given. */
public class M_KeyType_GenParams_DSAPrivate implements java.io.Serializable
{
  public long flags;
  public M_Word lenbits;
  public M_DSADiscreteLogGroup dlg;

  public M_KeyType_GenParams_DSAPrivate() {}
}
