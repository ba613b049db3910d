package com.solrilor.nfast.marshall;

/** A 32-bit word of the module's protocol, held as a long. */
public class M_Word implements java.io.Serializable
{
  public long value;

  public M_Word() {}
  public M_Word(long value) { this.value = value; }
}
