package com.solrilor.nfast.marshall;

/** Reply of BignumOp: the stack left by the program. */
public class M_Cmd_Reply_BignumOp implements java.io.Serializable
{
  public M_Bignum[] stackout;

  public M_Cmd_Reply_BignumOp() {}
}
