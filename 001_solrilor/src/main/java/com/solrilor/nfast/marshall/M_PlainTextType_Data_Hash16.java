package com.solrilor.nfast.marshall;

/** A plaintext that is a 16-byte hash. */
public class M_PlainTextType_Data_Hash16 implements java.io.Serializable
{
  public M_Hash16 data;

  public M_PlainTextType_Data_Hash16() {}
}
