package com.solrilor.nfast.marshall;

/** A key that is a string of random bytes (stream, block cipher or HMAC). */
public class M_KeyType_Data_Random implements M_KeyType_Data
{
  public M_ByteBlock k;

  public M_KeyType_Data_Random() {}
}
