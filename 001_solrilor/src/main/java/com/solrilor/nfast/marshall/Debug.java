/*
 * Writes debug lines to the print stream of a PrintoutContext, filtered by the bit mask level.
 * Without a context the level is forced to 0, so nothing prints. Function tracing pairs debugFunc,
 * which returns a token, with debugFuncEnd or debugFuncException called with that same token. The
 * open map holds each call's text between entry and exit, so the exit line can repeat it. When
 * tracing is off, debugFunc returns 0 and the end calls do nothing. Arguments and results are
 * rendered by show.
 */
package com.solrilor.nfast.marshall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug output of the provider. The level is a bit mask: MESS_RESOURCES (1) prints the creation
 * and destruction of module objects, MESS_NOTIFICATIONS (2) other notices, and 4 traces each
 * function call with its arguments and its result or exception. The default is silent.
 */
public class Debug
{
  public static final int MESS_RESOURCES = 1;
  public static final int MESS_NOTIFICATIONS = 2;
  private static final int MESS_FUNCTIONS = 4;

  private final java.io.PrintStream out;
  private final int level;
  private final AtomicInteger tokens = new AtomicInteger();
  private final Map<Integer, String> open = new ConcurrentHashMap<Integer, String>();

  /** Silent. */
  public Debug() { this(null, 0); }

  public Debug(PrintoutContext c, int level)
  {
    this.out = (c == null) ? null : c.out;
    // Forcing the level to 0 without a stream keeps reportDebugMessage from ever reaching the null
    // out.
    this.level = (out == null) ? 0 : level;
  }

  public void reportDebugMessage(int type, String msg)
  {
    // The type is ANDed with the mask: with level 3, a MESS_RESOURCES (1) message prints and a
    // function trace (4) does not.
    if ((level & type) != 0)
      out.println("[" + Thread.currentThread().getName() + "] " + msg);
  }

  public int debugFunc(Object self, String fn) { return enter(self, fn, new Object[0]); }
  public int debugFunc(Object self, String fn, Object a) { return enter(self, fn, new Object[] {a}); }
  public int debugFunc(Object self, String fn, Object a, Object b) { return enter(self, fn, new Object[] {a, b}); }
  public int debugFunc(Object self, String fn, Object a, Object b, Object c) { return enter(self, fn, new Object[] {a, b, c}); }
  public int debugFunc(Object self, String fn, Object a, Object b, Object c, Object d) { return enter(self, fn, new Object[] {a, b, c, d}); }

  /**
   * The self argument is not used; only the token picks the call to report.
   */
  public void debugFuncEnd(int tok, Object self) { leave(tok, "returns"); }

  public void debugFuncEnd(int tok, Object self, Object result) { leave(tok, "returns " + show(result)); }

  public void debugFuncException(int tok, Throwable e) { leave(tok, "throws " + e); }

  private int enter(Object self, String fn, Object[] args)
  {
    if ((level & MESS_FUNCTIONS) == 0)
      return 0;
    StringBuilder sb = new StringBuilder(name(self)).append('.').append(fn).append('(');
    for (int i = 0; i < args.length; i++)
      sb.append(i == 0 ? "" : ", ").append(show(args[i]));
    String call = sb.append(')').toString();
    // The first token handed out is 1, so the 0 returned when tracing is off never matches an open
    // call.
    int tok = tokens.incrementAndGet();
    open.put(tok, call);
    reportDebugMessage(MESS_FUNCTIONS, "-> " + call);
    return tok;
  }

  private void leave(int tok, String what)
  {
    if ((level & MESS_FUNCTIONS) == 0)
      return;
    // Removing the entry keeps the map from growing. A token with no entry, because it was never
    // issued or has already ended, prints as "#" and its number.
    String call = open.remove(tok);
    reportDebugMessage(MESS_FUNCTIONS, "<- " + (call == null ? "#" + tok : call) + " " + what);
  }

  /** The class name and identity hash: toString() of a half-built object may not be safe. */
  private static String name(Object self)
  {
    if (self == null)
      return "static";
    if (self instanceof Class)
      return ((Class<?>)self).getName();
    return self.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(self));
  }

  private static String show(Object o)
  {
    try
    {
      if (o == null)
        return "null";
      if (o instanceof byte[])
      {
        StringBuilder sb = new StringBuilder();
        // Each byte gives two lowercase hex digits, high nibble first: 0x1F gives "1f", and -1
        // gives "ff" because the shifted value is masked to 4 bits.
        for (byte b : (byte[])o)
          sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return "byte[" + sb + "]";
      }
      // Only the length of a char array is shown, never its contents.
      if (o instanceof char[])
        return "char[" + ((char[])o).length + "]";
      if (o instanceof Object[])
        return java.util.Arrays.toString((Object[])o);
      // Marshall M_ types print as class name and identity hash, not through their own toString.
      if (o.getClass().getName().startsWith("com.solrilor.nfast.marshall.M_"))
        return name(o);
      return String.valueOf(o);
    }
    catch (RuntimeException e)
    {
      // If toString or Arrays.toString throws a RuntimeException, the class name and identity hash
      // are shown instead.
      return name(o);
    }
  }
}
