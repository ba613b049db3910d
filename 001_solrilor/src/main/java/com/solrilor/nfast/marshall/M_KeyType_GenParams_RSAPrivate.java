package com.solrilor.nfast.marshall;

/** Parameters of an RSA key pair to generate. */
public class M_KeyType_GenParams_RSAPrivate implements java.io.Serializable
{
  public long flags;
  public M_Word lenbits;

  public M_KeyType_GenParams_RSAPrivate() {}
}
