package com.solrilor.nfast.marshall;

/** Arguments of BignumOp: input numbers and a stack program. */
public class M_Cmd_Args_BignumOp implements java.io.Serializable
{
  public long flags;
  public M_Bignum[] bns;
  public M_StackOpVal[] ops;

  public M_Cmd_Args_BignumOp() {}
  public M_Cmd_Args_BignumOp(long flags, M_Bignum[] bns, M_StackOpVal[] ops) { this.flags = flags; this.bns = bns; this.ops = ops; }
}
