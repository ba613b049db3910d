package com.solrilor.nfast.marshall;

/** An action that a permission group allows. */
public class M_Action implements java.io.Serializable
{
  public long type;
  public java.io.Serializable details;

  public M_Action() {}
}
