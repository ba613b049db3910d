/*
 * Wraps a DES key's bytes as key material of the DES type.
 */
package com.solrilor.nfast.marshall;

/** A DES key. */
public class M_KeyType_Data_DES implements M_KeyType_Data
{
  public M_DESKey k;

  public M_KeyType_Data_DES() {}
}
