package com.solrilor.nfast.marshall;

/** The number of a module; 0 names the module the connection serves. */
public class M_ModuleID extends M_Word
{
  public M_ModuleID() {}
  public M_ModuleID(long value) { super(value); }
}
