package com.solrilor.nfast.marshall;

/** The ID of a key, channel or logical token on the module. */
public class M_KeyID extends M_Word
{
  public M_KeyID() {}
  public M_KeyID(long value) { super(value); }
}
