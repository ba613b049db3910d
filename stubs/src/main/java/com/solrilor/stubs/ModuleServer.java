// A stand-in for the hardware security module (not a reimplementation of it): a small TCP server on 127.0.0.1.
package com.solrilor.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.solrilor.nfast.marshall.M_Hash;

/**
 * The module stand-in: module #1 with one slot (slot 0). It reads serialized M_Commands and writes back
 * M_Replies, a thread per connection. Its secrets (module key, card set keys) persist in a state folder.
 */
public final class ModuleServer
{
  /** Every random value of the stand-in; named provider, never the one under test. */
  static final SecureRandom RANDOM = newRandom();
  /** The label whose SHA-1 is the keyhash of FIPS certificates (also in NCStartup.getLocalCerts). */
  static final String FIPS_SIGNER = "solrilor module stand-in FIPS signer";

  /** A card set: its name, passphrase (null = none) and key; its hash is SHA-1 of the key. */
  static final class CardSet
  {
    final String name;
    final String passphrase;
    final byte[] key;
    final M_Hash hash;

    CardSet(String name, String passphrase, byte[] key)
    {
      this.name = name;
      this.passphrase = passphrase;
      this.key = key;
      this.hash = sha1(key);
    }
  }

  private static final AtomicLong nextId = new AtomicLong(1);

  final boolean strict;
  final byte[] moduleKey;
  /** The card in slot 0, or null when the slot is empty. */
  final CardSet slot0;
  private final ServerSocket listener;
  private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

  private ModuleServer(ServerSocket listener, File stateDir, String slot0, boolean strict) throws IOException
  {
    this.listener = listener;
    this.strict = strict;
    if (!stateDir.isDirectory() && !stateDir.mkdirs())
      throw new IOException("Cannot create the state folder " + stateDir);
    moduleKey = secret(new File(stateDir, "module.key"));
    String[] spec = slot0.split(":", 3);
    if (spec.length == 1 && spec[0].equals("empty"))
      this.slot0 = null;
    else if (spec.length >= 2 && spec[0].equals("operator") && !spec[1].isEmpty())
      this.slot0 = new CardSet(spec[1], (spec.length == 3) ? spec[2] : null,
                               secret(new File(stateDir, "cardset-" + spec[1] + ".key")));
    else
      throw new IllegalArgumentException("slot0 must be empty, operator:NAME or operator:NAME:PASSPHRASE, not " + slot0);
  }

  /** Starts the stand-in on 127.0.0.1 (port 0 = a free port) with daemon threads. */
  public static ModuleServer start(int port, File stateDir, String slot0, boolean strict) throws IOException
  {
    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    ModuleServer server;
    try
    {
      server = new ModuleServer(ss, stateDir, slot0, strict);
    }
    catch (IOException | RuntimeException e)
    {
      ss.close();
      throw e;
    }
    Thread t = new Thread(server::acceptLoop, "module-stand-in-" + ss.getLocalPort());
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** The port the stand-in listens on. */
  public int getPort()
  {
    return listener.getLocalPort();
  }

  /** Stops listening and closes every client connection. */
  public void close()
  {
    try
    {
      listener.close();
    }
    catch (IOException e)
    {
      // already closed
    }
    for (Socket s : clients)
      closeQuietly(s);
  }

  /** Runs the stand-in: --port N (9004) --state DIR (./module-state) --slot0 SPEC (operator:default) --strict. */
  public static void main(String[] args) throws Exception
  {
    int port = 9004;
    String state = "module-state", slot0 = "operator:default";
    boolean strict = false;
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("--port") && i + 1 < args.length)
        port = Integer.parseInt(args[++i]);
      else if (args[i].equals("--state") && i + 1 < args.length)
        state = args[++i];
      else if (args[i].equals("--slot0") && i + 1 < args.length)
        slot0 = args[++i];
      else if (args[i].equals("--strict"))
        strict = true;
      else
      {
        System.err.println("usage: ModuleServer [--port N] [--state DIR] [--slot0 empty|operator:NAME[:PASSPHRASE]] [--strict]");
        System.exit(2);
      }
    }
    ModuleServer server = start(port, new File(state), slot0, strict);
    System.out.println("Module stand-in listening on 127.0.0.1:" + server.getPort() + ", state " + state
                       + ", slot 0 " + slot0 + (strict ? ", strict FIPS mode" : ""));
    Thread.sleep(Long.MAX_VALUE);
  }

  /** A fresh ID for a connection's table; IDs are never reused while the server runs. */
  static long newId()
  {
    return nextId.getAndIncrement();
  }

  private void acceptLoop()
  {
    while (!listener.isClosed())
    {
      try
      {
        Socket s = listener.accept();
        s.setTcpNoDelay(true);
        clients.add(s);
        Thread t = new Thread(() -> {
            try
            {
              new ModuleSession(this, s).run();
            }
            finally
            {
              clients.remove(s);
              closeQuietly(s);
            }
          }, "module-stand-in-client");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        // closed, or one failed accept: keep going while listening
      }
    }
  }

  private static void closeQuietly(Socket s)
  {
    try
    {
      s.close();
    }
    catch (IOException e)
    {
      // nothing to do
    }
  }

  /** Reads a 32-byte secret, making it on first use. */
  private static byte[] secret(File f) throws IOException
  {
    if (f.exists())
    {
      byte[] b = Files.readAllBytes(f.toPath());
      if (b.length != 32)
        throw new IOException(f + " does not hold 32 bytes");
      return b;
    }
    byte[] b = new byte[32];
    RANDOM.nextBytes(b);
    Files.write(f.toPath(), b);
    return b;
  }

  /** The keyhash that FIPSAuth gives and FIPS certificates must carry. */
  static M_Hash fipsKeyHash()
  {
    return sha1(FIPS_SIGNER.getBytes(StandardCharsets.UTF_8));
  }

  static M_Hash sha1(byte[] b)
  {
    try
    {
      return new M_Hash(MessageDigest.getInstance("SHA-1", "SUN").digest(b));
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static SecureRandom newRandom()
  {
    try
    {
      return SecureRandom.getInstance("DRBG", "SUN");
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
