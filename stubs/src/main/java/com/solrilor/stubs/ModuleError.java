// Part of a stand-in for the hardware security module: not the module itself.
package com.solrilor.stubs;

/** A command the module stand-in refuses, with the M_Status code to reply and a short detail text. */
public final class ModuleError extends Exception
{
  private static final long serialVersionUID = 1L;

  /** The M_Status code of the reply. */
  public final long status;

  public ModuleError(long status, String detail)
  {
    super(detail);
    this.status = status;
  }
}
