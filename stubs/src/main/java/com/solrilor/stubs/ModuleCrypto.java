// A stand-in for the hardware security module (not a reimplementation of it): its one-shot cryptography.
package com.solrilor.stubs;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;

import com.solrilor.nfast.marshall.*;

/** Encrypt, Decrypt, Sign, Verify and BignumOp of the module stand-in. */
final class ModuleCrypto
{
  /** DER DigestInfo prefixes of MD5 and SHA-1 (PKCS#1 v1.5 signatures). */
  private static final byte[] MD5_INFO = HexFormat.of().parseHex("3020300c06082a864886f70d020505000410");
  private static final byte[] SHA1_INFO = HexFormat.of().parseHex("3021300906052b0e03021a05000414");

  private ModuleCrypto() {}

  /** Encrypt (15): RSA PKCS#1 v1.5 type-2 padding of Bytes, or raw RSA of a Bignum. */
  static M_Cmd_Reply_Encrypt encrypt(ModuleKey k, M_Cmd_Args_Encrypt a) throws Exception
  {
    k.need(ModuleKey.ENCRYPT, "Encrypt");
    if (a.mech != 2)
      throw badMech(a.mech);
    k.needType("Encrypt", 1, 2);
    BigInteger m;
    if (a.plain.type == 3)
    {
      m = ((M_PlainTextType_Data_Bignum)a.plain.data).m.value;
      if (m.signum() < 0 || m.compareTo(k.n) >= 0)
        throw new ModuleError(M_Status.InvalidLength, "value not below the modulus");
      m = m.modPow(k.e, k.n);
    }
    else
    {
      byte[] in = bytes(a.plain);
      if (in.length > k.modulusBytes() - 11)
        throw new ModuleError(M_Status.InvalidLength, "cannot encrypt " + in.length + " bytes");
      m = new BigInteger(1, pkcs1(true, k.rsaPublic(), in));
    }
    M_Cmd_Reply_Encrypt r = new M_Cmd_Reply_Encrypt();
    r.cipher = rsaCipherText(a.mech, m);
    return r;
  }

  /** Decrypt (16): RSA (mech 2, reply Bytes unpadded or raw Bignum) or DH exchange (mech 26). */
  static M_Cmd_Reply_Decrypt decrypt(ModuleKey k, M_Cmd_Args_Decrypt a) throws Exception
  {
    k.need(ModuleKey.DECRYPT, "Decrypt");
    M_Cmd_Reply_Decrypt r = new M_Cmd_Reply_Decrypt();
    if (a.mech == 26)
    {
      k.needType("DH key exchange", 6);
      BigInteger gx = ((M_Mech_Cipher_DHKeyExchange)a.cipher.data).gx.value;
      if (gx.signum() <= 0 || gx.compareTo(k.p) >= 0)
        throw new ModuleError(M_Status.InvalidData, "peer value out of range");
      r.plain = bignum(gx.modPow(k.x, k.p));
      return r;
    }
    if (a.mech != 2)
      throw badMech(a.mech);
    k.needType("Decrypt", 2);
    BigInteger c = ((M_Mech_Cipher_RSApPKCS1)a.cipher.data).m.value;
    if (c.signum() < 0 || c.compareTo(k.n) >= 0)
      throw new ModuleError(M_Status.DecryptFailed, "value not below the modulus");
    if (a.reply_type == 3)
    {
      r.plain = bignum(c.modPow(k.d, k.n));
      return r;
    }
    if (a.reply_type != 1)
      throw new ModuleError(M_Status.InvalidParameter, "reply type " + a.reply_type);
    try
    {
      r.plain = plainBytes(pkcs1(false, k.rsaPrivate(), fixed(c, k.modulusBytes())));
    }
    catch (InvalidCipherTextException | RuntimeException e)
    {
      throw new ModuleError(M_Status.DecryptFailed, "decryption failed: " + e.getMessage());
    }
    return r;
  }

  /** Sign (55): mechs 2 (raw RSA), 58/59 (MD5/SHA-1 with RSA), 10 (DSA/SHA-1), 55 (HMAC-SHA1). */
  static M_Cmd_Reply_Sign sign(ModuleKey k, M_Cmd_Args_Sign a) throws Exception
  {
    k.need(ModuleKey.SIGN, "Sign");
    M_CipherText ct = new M_CipherText();
    ct.mech = a.mech;
    if (a.mech == 2 || a.mech == 58 || a.mech == 59)
    {
      k.needType("RSA signing", 2);
      byte[] in = rsaSignInput(a.mech, a.plain);
      if (in.length > k.modulusBytes() - 11)
        throw new ModuleError(M_Status.InvalidLength, "cannot sign " + in.length + " bytes");
      ct = rsaCipherText(a.mech, new BigInteger(1, pkcs1(true, k.rsaPrivate(), in)));
    }
    else if (a.mech == 10)
    {
      k.needType("DSA signing", 19);
      DSASigner s = new DSASigner();
      s.init(true, new ParametersWithRandom(new DSAPrivateKeyParameters(k.x, dsaParams(k)), ModuleServer.RANDOM));
      BigInteger[] rs = s.generateSignature(digest(a.plain, "SHA-1", 20));
      M_Mech_Cipher_DSA sig = new M_Mech_Cipher_DSA();
      sig.r = new M_Bignum(rs[0]);
      sig.s = new M_Bignum(rs[1]);
      ct.data = sig;
    }
    else if (a.mech == 55)
    {
      M_Mech_Cipher_SHA1Hash sig = new M_Mech_Cipher_SHA1Hash();
      sig.h = new M_Hash20();
      sig.h.value = hmacSha1(k, bytes(a.plain));
      ct.data = sig;
    }
    else
      throw badMech(a.mech);
    M_Cmd_Reply_Sign r = new M_Cmd_Reply_Sign();
    r.sig = ct;
    return r;
  }

  /** Verify (17): the same mechs as Sign; a mismatch is VerifyFailed (11). */
  static void verify(ModuleKey k, M_Cmd_Args_Verify a) throws Exception
  {
    k.need(ModuleKey.VERIFY, "Verify");
    boolean ok;
    if (a.mech == 2 || a.mech == 58 || a.mech == 59)
    {
      k.needType("RSA verification", 1, 2);
      byte[] expected = rsaSignInput(a.mech, a.plain);
      BigInteger m = ((M_Mech_Cipher_RSApPKCS1)a.sig.data).m.value;
      try
      {
        ok = m.signum() >= 0 && m.compareTo(k.n) < 0
          && MessageDigest.isEqual(expected, pkcs1(false, k.rsaPublic(), fixed(m, k.modulusBytes())));
      }
      catch (InvalidCipherTextException | RuntimeException e)
      {
        ok = false;
      }
    }
    else if (a.mech == 10)
    {
      k.needType("DSA verification", 3, 19);
      M_Mech_Cipher_DSA sig = (M_Mech_Cipher_DSA)a.sig.data;
      DSASigner s = new DSASigner();
      s.init(false, new DSAPublicKeyParameters(k.y, dsaParams(k)));
      ok = s.verifySignature(digest(a.plain, "SHA-1", 20), sig.r.value, sig.s.value);
    }
    else if (a.mech == 55)
      ok = MessageDigest.isEqual(hmacSha1(k, bytes(a.plain)), ((M_Mech_Cipher_SHA1Hash)a.sig.data).h.value);
    else
      throw badMech(a.mech);
    if (!ok)
      throw new ModuleError(M_Status.VerifyFailed, "signature does not match");
  }

  /** BignumOp (77): runs the stack program over the inputs; the reply is the final stack, bottom first. */
  static M_Cmd_Reply_BignumOp bignumOp(M_Cmd_Args_BignumOp a) throws ModuleError
  {
    List<BigInteger> st = new ArrayList<BigInteger>();
    for (M_Bignum b : a.bns)
      st.add(b.value);
    for (M_StackOpVal op : a.ops)
    {
      int top = st.size() - 1;
      switch ((int)op.op)
      {
        case 13: st.add(BigInteger.valueOf(op.val)); break;
        case 12: Collections.swap(st, top, top - (int)op.val); break;
        case 2: st.add(st.remove(top - 1).subtract(st.remove(top - 1))); break;
        case 19: st.add(st.remove(top - 1).multiply(st.remove(top - 1))); break;
        case 9: st.add(st.remove(top - 1).modInverse(st.remove(top - 1))); break;
        default: throw new ModuleError(M_Status.InvalidParameter, "unknown stack op " + op.op);
      }
    }
    M_Cmd_Reply_BignumOp r = new M_Cmd_Reply_BignumOp();
    r.stackout = new M_Bignum[st.size()];
    for (int i = 0; i < st.size(); i++)
      r.stackout[i] = new M_Bignum(st.get(i));
    return r;
  }

  /** PKCS#1 v1.5 (BouncyCastle, blinded): a public key pads/unpads type 2, a private key type 1. */
  private static byte[] pkcs1(boolean encrypt, RSAKeyParameters key, byte[] in) throws InvalidCipherTextException
  {
    PKCS1Encoding c = new PKCS1Encoding(new RSABlindedEngine());
    c.init(encrypt, new ParametersWithRandom(key, ModuleServer.RANDOM));
    return c.processBlock(in, 0, in.length);
  }

  /** What an RSA signature pads: the raw bytes (mech 2) or the DigestInfo of the digest (58/59). */
  private static byte[] rsaSignInput(long mech, M_PlainText pt) throws Exception
  {
    if (mech == 2)
      return bytes(pt);
    byte[] h = (mech == 58) ? digest(pt, "MD5", 16) : digest(pt, "SHA-1", 20);
    byte[] prefix = (mech == 58) ? MD5_INFO : SHA1_INFO;
    byte[] out = new byte[prefix.length + h.length];
    System.arraycopy(prefix, 0, out, 0, prefix.length);
    System.arraycopy(h, 0, out, prefix.length, h.length);
    return out;
  }

  /** The digest of raw Bytes, or a digest sent as Hash/Hash16, which must have len bytes. */
  private static byte[] digest(M_PlainText pt, String alg, int len) throws Exception
  {
    byte[] h;
    if (pt.type == 1)
      h = MessageDigest.getInstance(alg, "SUN").digest(bytes(pt));
    else if (pt.type == 2)
      h = ((M_PlainTextType_Data_Hash)pt.data).data.value;
    else if (pt.type == 4)
      h = ((M_PlainTextType_Data_Hash16)pt.data).data.value;
    else
      throw new ModuleError(M_Status.InvalidParameter, "plaintext type " + pt.type);
    if (h.length != len)
      throw new ModuleError(M_Status.InvalidLength, alg + " digest of " + h.length + " bytes");
    return h;
  }

  private static byte[] hmacSha1(ModuleKey k, byte[] in) throws Exception
  {
    if (k.secret == null)
      throw new ModuleError(M_Status.TypeMismatch, "HMAC needs a secret key");
    Mac mac = Mac.getInstance("HmacSHA1", "SunJCE");
    mac.init(new SecretKeySpec(k.secret, "HmacSHA1"));
    return mac.doFinal(in);
  }

  private static DSAParameters dsaParams(ModuleKey k)
  {
    return new DSAParameters(k.p, k.q, k.g);
  }

  /** The bytes of a Bytes plaintext. */
  private static byte[] bytes(M_PlainText pt) throws ModuleError
  {
    if (pt.type != 1)
      throw new ModuleError(M_Status.InvalidParameter, "plaintext type " + pt.type + ", need Bytes");
    return ((M_PlainTextType_Data_Bytes)pt.data).data.value;
  }

  /** An unsigned value as exactly len big-endian bytes (the value is below a len-byte modulus). */
  private static byte[] fixed(BigInteger v, int len)
  {
    byte[] b = v.toByteArray();
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }

  private static M_CipherText rsaCipherText(long mech, BigInteger m)
  {
    M_Mech_Cipher_RSApPKCS1 rsa = new M_Mech_Cipher_RSApPKCS1();
    rsa.m = new M_Bignum(m);
    M_CipherText ct = new M_CipherText();
    ct.mech = mech;
    ct.data = rsa;
    return ct;
  }

  private static M_PlainText bignum(BigInteger v)
  {
    M_PlainTextType_Data_Bignum b = new M_PlainTextType_Data_Bignum();
    b.m = new M_Bignum(v);
    M_PlainText pt = new M_PlainText();
    pt.type = 3;
    pt.data = b;
    return pt;
  }

  private static M_PlainText plainBytes(byte[] v)
  {
    M_PlainTextType_Data_Bytes b = new M_PlainTextType_Data_Bytes();
    b.data = new M_ByteBlock(v);
    M_PlainText pt = new M_PlainText();
    pt.type = 1;
    pt.data = b;
    return pt;
  }

  private static ModuleError badMech(long mech)
  {
    return new ModuleError(M_Status.MechanismNotExpected, "mechanism " + M_Mech.toString(mech) + " not supported here");
  }
}
