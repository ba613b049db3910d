// Part of a stand-in for the hardware security module: the channel engine behind ChannelOpen/ChannelUpdate.
package com.solrilor.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.TigerDigest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.CAST6Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.engines.SerpentEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Status;

/** One open channel of the module stand-in: a digest, an HMAC, a block cipher (ECB/CBC) or ArcFour. */
public final class StubChannel
{
  private static final Pattern BLOCK = Pattern.compile("(\\w+?)m(ECB|CBC)(?:i64|i128)?p(PKCS5|NONE)");
  private static final byte[] EMPTY = new byte[0];

  private Digest digest;
  private Mac mac;
  private StreamCipher stream;
  private BlockCipher block;
  private boolean encrypt;
  private boolean pad;
  private byte[] newIv;
  private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
  private boolean finished;

  private StubChannel() {}

  /** Opens a channel; keyType/keyBytes are 0/null for a digest, iv is the given IV or null. */
  public static StubChannel open(long mech, long mode, long keyType, byte[] keyBytes, byte[] iv) throws ModuleError
  {
    String name = M_Mech.toString(mech);
    if (mode < 1 || mode > 3)
      throw new ModuleError(M_Status.InvalidParameter, "channel mode " + mode);
    StubChannel ch = new StubChannel();
    try
    {
      Digest d = name.endsWith("Hash") ? newDigest(name.substring(0, name.length() - 4)) : null;
      Digest h = name.startsWith("HMAC") ? newDigest(name.substring(4)) : null;
      Matcher m = BLOCK.matcher(name);
      if (d != null || h != null)
      {
        if (mode != 3)
          throw new ModuleError(M_Status.MechanismNotExpected, name + " in mode " + mode);
        checkKeyType(name, keyType, (d != null) ? 0 : hmacKeyType(name.substring(4)));
        if (d != null)
          ch.digest = d;
        else
        {
          ch.mac = new HMac(h);
          ch.mac.init(new KeyParameter(keyBytes));
        }
        return ch;
      }
      boolean arcFour = name.equals("ArcFourpNONE");
      if (!arcFour && !m.matches())
        throw new ModuleError(M_Status.MechanismNotExpected, "unsupported mechanism " + name);
      if (mode == 3)
        throw new ModuleError(M_Status.MechanismNotExpected, name + " in mode 3");
      ch.encrypt = (mode == 1);
      if (arcFour)
      {
        checkKeyType(name, keyType, 15);
        ch.stream = new RC4Engine();
        ch.stream.init(ch.encrypt, new KeyParameter(keyBytes));
        return ch;
      }
      String alg = m.group(1);
      checkKeyType(name, keyType, cipherKeyType(alg));
      BlockCipher engine = newEngine(alg, keyBytes);
      ch.pad = m.group(3).equals("PKCS5");
      int bs = engine.getBlockSize();
      if (m.group(2).equals("ECB"))
      {
        ch.block = engine;
        ch.block.init(ch.encrypt, new KeyParameter(keyBytes));
        return ch;
      }
      if (iv == null && !ch.encrypt)
        throw new ModuleError(M_Status.InvalidParameter, "CBC decryption needs an IV");
      if (iv != null && iv.length != bs)
        throw new ModuleError(M_Status.InvalidParameter, "IV of " + iv.length + " bytes, need " + bs);
      if (iv == null)
      {
        iv = new byte[bs];
        ModuleServer.RANDOM.nextBytes(iv);
        ch.newIv = iv.clone();
      }
      ch.block = CBCBlockCipher.newInstance(engine);
      ch.block.init(ch.encrypt, new ParametersWithIV(new KeyParameter(keyBytes), iv));
      return ch;
    }
    catch (RuntimeException e)
    {
      throw new ModuleError(M_Status.InvalidParameter, name + ": " + e.getMessage());
    }
  }

  /** The IV the module made for this channel, or null. */
  public byte[] newIv()
  {
    return (newIv == null) ? null : newIv.clone();
  }

  /** Feeds input (null = empty); last = the final update, after which the channel is finished. */
  public byte[] update(byte[] input, boolean last) throws ModuleError
  {
    if (finished)
      throw new ModuleError(M_Status.InvalidParameter, "channel already finished");
    if (input == null)
      input = EMPTY;
    finished = last;
    if (digest != null)
    {
      digest.update(input, 0, input.length);
      if (!last)
        return EMPTY;
      byte[] out = new byte[digest.getDigestSize()];
      digest.doFinal(out, 0);
      return out;
    }
    if (mac != null)
    {
      mac.update(input, 0, input.length);
      if (!last)
        return EMPTY;
      byte[] out = new byte[mac.getMacSize()];
      mac.doFinal(out, 0);
      return out;
    }
    if (stream != null)
    {
      byte[] out = new byte[input.length];
      stream.processBytes(input, 0, input.length, out, 0);
      return out;
    }
    pending.write(input, 0, input.length);
    return last ? blockFinal() : blocks(emitCount());
  }

  /** How many buffered bytes a non-final update may emit. */
  private int emitCount()
  {
    int n = pending.size(), bs = block.getBlockSize();
    if (!encrypt && pad)
      return (n == 0) ? 0 : ((n - 1) / bs) * bs;
    return (n / bs) * bs;
  }

  /** Runs the first len buffered bytes (whole blocks) through the cipher and keeps the rest. */
  private byte[] blocks(int len)
  {
    byte[] buf = pending.toByteArray();
    byte[] out = new byte[len];
    for (int i = 0; i < len; i += block.getBlockSize())
      block.processBlock(buf, i, out, i);
    pending.reset();
    pending.write(buf, len, buf.length - len);
    return out;
  }

  /** The final update of a block cipher channel: padding on encrypt, padding check on decrypt. */
  private byte[] blockFinal() throws ModuleError
  {
    int n = pending.size(), bs = block.getBlockSize();
    if (encrypt)
    {
      if (pad)
      {
        int k = bs - n % bs;
        for (int i = 0; i < k; i++)
          pending.write(k);
      }
      else if (n % bs != 0)
        throw new ModuleError(M_Status.InvalidLength, n % bs + " bytes left over, block is " + bs);
      return blocks(pending.size());
    }
    if (n % bs != 0 || (pad && n == 0))
      throw new ModuleError(M_Status.InvalidLength, n + " bytes to decrypt, block is " + bs);
    byte[] out = blocks(n);
    if (!pad)
      return out;
    int k = out[out.length - 1] & 0xff;
    boolean ok = k >= 1 && k <= bs;
    for (int i = 1; ok && i <= k; i++)
      ok = (out[out.length - i] & 0xff) == k;
    if (!ok)
      throw new ModuleError(M_Status.DecryptFailed, "bad padding");
    return Arrays.copyOf(out, out.length - k);
  }

  private static void checkKeyType(String mech, long keyType, long expected) throws ModuleError
  {
    if (keyType != expected)
      throw new ModuleError(M_Status.TypeMismatch, mech + " needs key type " + expected + ", not " + keyType);
  }

  /** The digest named in a Hash or HMAC mechanism, or null. */
  private static Digest newDigest(String alg)
  {
    switch (alg)
    {
      case "MD2": return new MD2Digest();
      case "MD5": return new MD5Digest();
      case "SHA1": return new SHA1Digest();
      case "RIPEMD160": return new RIPEMD160Digest();
      case "SHA256": return new SHA256Digest();
      case "SHA384": return new SHA384Digest();
      case "SHA512": return new SHA512Digest();
      case "Tiger": return new TigerDigest();
      default: return null;
    }
  }

  /** The HMAC key type for a digest name (newDigest(alg) is not null). */
  private static long hmacKeyType(String alg)
  {
    switch (alg)
    {
      case "MD2": return 25;
      case "MD5": return 26;
      case "SHA1": return 27;
      case "RIPEMD160": return 28;
      case "SHA256": return 34;
      case "SHA384": return 35;
      case "SHA512": return 36;
      default: return 37;
    }
  }

  /** The key type of a block cipher, or -1 if the cipher is unknown. */
  private static long cipherKeyType(String alg)
  {
    switch (alg)
    {
      case "DES": return 11;
      case "DES2": return 41;
      case "DES3": return 12;
      case "CAST": return 18;
      case "Blowfish": return 33;
      case "CAST256": return 32;
      case "Rijndael": return 30;
      case "Serpent": return 29;
      case "Twofish": return 31;
      default: return -1;
    }
  }

  /** A raw block cipher engine for the algorithm, after checking the DES key lengths. */
  private static BlockCipher newEngine(String alg, byte[] key) throws ModuleError
  {
    int need = alg.equals("DES") ? 8 : alg.equals("DES2") ? 16 : alg.equals("DES3") ? 24 : 0;
    if (need != 0 && key.length != need)
      throw new ModuleError(M_Status.InvalidData, alg + " key of " + key.length + " bytes");
    switch (alg)
    {
      case "DES": return new DESEngine();
      case "DES2":
      case "DES3": return new DESedeEngine();
      case "CAST": return new CAST5Engine();
      case "Blowfish": return new BlowfishEngine();
      case "CAST256": return new CAST6Engine();
      case "Serpent": return new SerpentEngine();
      case "Twofish": return new TwofishEngine();
      default: return (key.length == 20 || key.length == 28) ? new RijndaelEngine(128) : AESEngine.newInstance();
    }
  }
}
