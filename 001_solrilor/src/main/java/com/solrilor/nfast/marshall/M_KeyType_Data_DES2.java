package com.solrilor.nfast.marshall;

/** A two-key triple-DES key. */
public class M_KeyType_Data_DES2 implements M_KeyType_Data
{
  public M_DES2Key k;

  public M_KeyType_Data_DES2() {}
}
