package com.solrilor.nfast.marshall;

/** A plaintext of bytes. */
public class M_PlainTextType_Data_Bytes implements java.io.Serializable
{
  public M_ByteBlock data;

  public M_PlainTextType_Data_Bytes() {}
}
