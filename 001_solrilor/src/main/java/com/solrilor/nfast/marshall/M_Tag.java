package com.solrilor.nfast.marshall;

/** A tag that the client may put on a command. */
public class M_Tag extends M_Word
{
  public M_Tag() {}
  public M_Tag(long value) { super(value); }
}
