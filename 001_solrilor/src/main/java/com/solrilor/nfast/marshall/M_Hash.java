package com.solrilor.nfast.marshall;

/** A 20-byte hash. Two hashes are equal when their bytes are. */
public class M_Hash implements java.io.Serializable
{
  public byte[] value;

  public M_Hash() {}
  public M_Hash(byte[] value) { this.value = value; }

  public boolean equals(Object o)
  {
    return (o instanceof M_Hash) && java.util.Arrays.equals(value, ((M_Hash)o).value);
  }

  public int hashCode() { return java.util.Arrays.hashCode(value); }
}
