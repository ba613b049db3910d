package com.solrilor.nfast.marshall;

/** Parameters of a Diffie-Hellman key pair to generate; flags 1 means dlg is given. */
public class M_KeyType_GenParams_DHPrivate implements java.io.Serializable
{
  public long flags;
  public M_Word plength;
  public M_Word xlength;
  public M_DiscreteLogGroup dlg;

  public M_KeyType_GenParams_DHPrivate() {}
}
