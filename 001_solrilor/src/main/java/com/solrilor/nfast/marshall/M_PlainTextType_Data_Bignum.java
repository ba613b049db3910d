package com.solrilor.nfast.marshall;

/** A plaintext that is a big number. */
public class M_PlainTextType_Data_Bignum implements java.io.Serializable
{
  public M_Bignum m;

  public M_PlainTextType_Data_Bignum() {}
}
