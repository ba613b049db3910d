package com.solrilor.nfast.marshall;

/** A ciphertext or signature, its mechanism and IV. */
public class M_CipherText implements java.io.Serializable
{
  public long mech;
  public java.io.Serializable data;
  public M_IV iv;

  public M_CipherText() {}
}
