package com.solrilor.nfast.marshall;

/** Where formatted output of messages and debug traces goes. */
public class PrintoutContext
{
  public final java.io.PrintStream out;

  public PrintoutContext(java.io.PrintStream out) { this.out = out; }
}
