package com.solrilor.nfast.connect;

/** A command too big for the module. */
public class CommandTooBig extends ClientException
{
  public CommandTooBig() { super(); }

  public CommandTooBig(String msg) { super(msg); }
}
