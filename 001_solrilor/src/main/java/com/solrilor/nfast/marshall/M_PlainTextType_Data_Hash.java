package com.solrilor.nfast.marshall;

/** A plaintext that is a 20-byte hash. */
public class M_PlainTextType_Data_Hash implements java.io.Serializable
{
  public M_Hash data;

  public M_PlainTextType_Data_Hash() {}
}
