package com.solrilor.nfast.marshall;

/** The material of a key and its type. */
public class M_KeyData implements java.io.Serializable
{
  public long type;
  public M_KeyType_Data data;

  public M_KeyData() {}
  public M_KeyData(long type, M_KeyType_Data data) { this.type = type; this.data = data; }
}
