package com.solrilor.nfast.marshall;

/** One step of a BignumOp program: an operation and its value. */
public class M_StackOpVal implements java.io.Serializable
{
  public long op;
  public long val;

  public M_StackOpVal() {}
  public M_StackOpVal(long op, long val) { this.op = op; this.val = val; }
}
