package com.solrilor.nfast;

import com.solrilor.nfast.marshall.M_Status;

/** Helpers for the module's replies. */
public final class NFUtils
{
  private NFUtils() {}

  /**
   * The name of a status, then the module's detail if it gave one: "AccessDenied: not exportable".
   */
  public static String errorString(long status, String errorinfo)
  {
    String s = M_Status.toString(status);
    return (errorinfo == null || errorinfo.length() == 0) ? s : s + ": " + errorinfo;
  }
}
