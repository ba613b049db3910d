package com.solrilor.nfast.marshall;

/** The certificates attached to a command. */
public class M_CertificateList implements java.io.Serializable
{
  public M_Certificate[] certs;

  public M_CertificateList() {}
}
