package com.solrilor.nfast.marshall;

/** The operation bits an action allows. */
public class M_Act_Details_OpPermissions implements java.io.Serializable
{
  public long perms;

  public M_Act_Details_OpPermissions() {}
}
