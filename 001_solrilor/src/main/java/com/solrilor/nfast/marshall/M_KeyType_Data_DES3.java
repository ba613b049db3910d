package com.solrilor.nfast.marshall;

/** A three-key triple-DES key. */
public class M_KeyType_Data_DES3 implements M_KeyType_Data
{
  public M_DES3Key k;

  public M_KeyType_Data_DES3() {}
}
