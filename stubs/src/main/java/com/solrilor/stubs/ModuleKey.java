// A stand-in for the hardware security module (not a reimplementation of it): one key it holds.
package com.solrilor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import com.solrilor.nfast.marshall.*;

/** A key of the module stand-in: its M_KeyData, its permission bits and the values derived from them. */
final class ModuleKey
{
  static final long EXPORT = 1, ENCRYPT = 1 << 7, DECRYPT = 1 << 8, VERIFY = 1 << 9, SIGN = 1 << 12;

  final long type;
  final M_KeyData data;
  final long perms;
  /** RSA: n, e, d (d null for a public key); DSA: p, q, g, x, y; DH: p, g, x, y (x null for a public key). */
  BigInteger n, e, d, p, q, g, x, y;
  /** The raw bytes of a DES/DES2/DES3 or Random key, else null. */
  byte[] secret;

  /** Builds a key from its data, refusing bad material with InvalidData. */
  ModuleKey(M_KeyData kd, long perms) throws ModuleError
  {
    this.type = kd.type;
    this.data = kd;
    this.perms = perms;
    switch ((int)type)
    {
      case 1:
        M_KeyType_Data_RSAPublic rpub = (M_KeyType_Data_RSAPublic)kd.data;
        e = rpub.e.value;
        n = rpub.n.value;
        check(n.signum() > 0 && n.testBit(0) && e.signum() > 0 && e.compareTo(n) < 0);
        break;
      case 2:
        M_KeyType_Data_RSAPrivate r = (M_KeyType_Data_RSAPrivate)kd.data;
        p = r.p.value;
        q = r.q.value;
        e = r.e.value;
        check(p.compareTo(BigInteger.ONE) > 0 && q.compareTo(BigInteger.ONE) > 0 && e.signum() > 0);
        BigInteger p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
        check(p1.gcd(e).equals(BigInteger.ONE) && q1.gcd(e).equals(BigInteger.ONE));
        n = p.multiply(q);
        d = e.modInverse(p1.multiply(q1));
        check(r.dmp1.value.equals(d.mod(p1)) && r.dmq1.value.equals(d.mod(q1))
              && r.iqmp.value.equals(q.modInverse(p)));
        break;
      case 3:
      case 19:
        M_DSADiscreteLogGroup dsa = (type == 3) ? ((M_KeyType_Data_DSAPublic)kd.data).dlg : ((M_KeyType_Data_DSAPrivate)kd.data).dlg;
        p = dsa.p.value;
        q = dsa.q.value;
        g = dsa.g.value;
        check(p.signum() > 0 && q.signum() > 0 && g.signum() > 0 && g.compareTo(p) < 0);
        if (type == 3)
          y = ((M_KeyType_Data_DSAPublic)kd.data).y.value;
        else
        {
          x = ((M_KeyType_Data_DSAPrivate)kd.data).x.value;
          check(x.signum() > 0 && x.compareTo(q) < 0);
          y = g.modPow(x, p);
        }
        check(y.signum() > 0 && y.compareTo(p) < 0);
        break;
      case 5:
      case 6:
        M_DiscreteLogGroup dh = (type == 5) ? ((M_KeyType_Data_DHPublic)kd.data).dlg : ((M_KeyType_Data_DHPrivate)kd.data).dlg;
        p = dh.p.value;
        g = dh.g.value;
        check(p.compareTo(BigInteger.ONE) > 0 && g.signum() > 0 && g.compareTo(p) < 0);
        if (type == 5)
          y = ((M_KeyType_Data_DHPublic)kd.data).gx.value;
        else
        {
          x = ((M_KeyType_Data_DHPrivate)kd.data).x.value;
          check(x.signum() > 0 && x.compareTo(p) < 0);
          y = g.modPow(x, p);
        }
        check(y.signum() > 0 && y.compareTo(p) < 0);
        break;
      case 11:
        secret = ((M_KeyType_Data_DES)kd.data).k.value.clone();
        break;
      case 41:
        secret = ((M_KeyType_Data_DES2)kd.data).k.value.clone();
        break;
      case 12:
        secret = ((M_KeyType_Data_DES3)kd.data).k.value.clone();
        break;
      default:
        if (maxLength(type) == 0)
          throw new ModuleError(M_Status.InvalidData, "unknown key type " + type);
        secret = ((M_KeyType_Data_Random)kd.data).k.value.clone();
    }
    if (secret != null && !validLength(type, secret.length))
      throw new ModuleError(M_Status.InvalidData, secret.length + "-byte key of type " + M_KeyType.toString(type));
  }

  private static void check(boolean ok) throws ModuleError
  {
    if (!ok)
      throw new ModuleError(M_Status.InvalidData, "invalid key material");
  }

  /** The largest key length in bytes of a Random-data key type, or 0 if the type has none. */
  static int maxLength(long type)
  {
    switch ((int)type)
    {
      case 15: case 25: case 26: case 27: case 28: case 34: case 35: case 36: case 37: return 256;
      case 18: return 16;
      case 29: case 30: case 31: case 32: return 32;
      case 33: return 56;
      default: return 0;
    }
  }

  /** Whether a secret key of this type may have len bytes. */
  static boolean validLength(long type, int len)
  {
    switch ((int)type)
    {
      case 11: return len == 8;
      case 41: return len == 16;
      case 12: return len == 24;
      case 30: return len >= 16 && len % 4 == 0 && len <= 32;
      case 33: return len >= 4 && len <= 56;
      default: return len >= 1 && len <= maxLength(type);
    }
  }

  /** The permission bits of the single action of the ACL's single group. */
  static long perms(M_ACL acl)
  {
    return ((M_Act_Details_OpPermissions)acl.groups[0].actions[0].details).perms;
  }

  /** Refuses with AccessDenied unless the ACL grants the permission bit. */
  void need(long bit, String op) throws ModuleError
  {
    if ((perms & bit) == 0)
      throw new ModuleError(M_Status.AccessDenied, op + " not permitted by the key's ACL");
  }

  /** Refuses with TypeMismatch unless the key has one of the types. */
  void needType(String op, long... types) throws ModuleError
  {
    for (long t : types)
      if (t == type)
        return;
    throw new ModuleError(M_Status.TypeMismatch, op + " cannot use a " + M_KeyType.toString(type) + " key");
  }

  /** The key length in bits: RSA modulus, DSA/DH prime, 8 x secret bytes. */
  long bits()
  {
    return (secret != null) ? 8L * secret.length : (n != null) ? n.bitLength() : p.bitLength();
  }

  /** The modulus length of an RSA key in bytes. */
  int modulusBytes()
  {
    return (n.bitLength() + 7) / 8;
  }

  /** The type of the public half (the key's own type for public and secret keys). */
  long publicType()
  {
    return (type == 2) ? 1 : (type == 19) ? 3 : (type == 6) ? 5 : type;
  }

  /** The M_KeyData of the public half of a private key. */
  M_KeyData publicData()
  {
    if (type == 2)
      return new M_KeyData(1, new M_KeyType_Data_RSAPublic(new M_Bignum(e), new M_Bignum(n)));
    if (type == 19)
      return new M_KeyData(3, new M_KeyType_Data_DSAPublic(((M_KeyType_Data_DSAPrivate)data.data).dlg, new M_Bignum(y)));
    return new M_KeyData(5, new M_KeyType_Data_DHPublic(((M_KeyType_Data_DHPrivate)data.data).dlg, new M_Bignum(y)));
  }

  /** SHA-1 over the public type and the public (or secret) material: equal for both halves of a pair. */
  M_Hash hash() throws GeneralSecurityException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    Object[] parts = (secret != null) ? new Object[] {secret} : (n != null) ? new Object[] {e, n}
      : (q != null) ? new Object[] {p, q, g, y} : new Object[] {p, g, y};
    try
    {
      out.writeInt((int)publicType());
      for (Object o : parts)
      {
        byte[] b = (o instanceof BigInteger) ? ((BigInteger)o).toByteArray() : (byte[])o;
        out.writeInt(b.length);
        out.write(b);
      }
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
    return new M_Hash(MessageDigest.getInstance("SHA-1", "SUN").digest(buf.toByteArray()));
  }

  /** The BouncyCastle public key of an RSA key (either half); "internal" skips BC's random-using modulus check. */
  RSAKeyParameters rsaPublic()
  {
    return new RSAKeyParameters(false, n, e, true);
  }

  /** The BouncyCastle private key of an RSA private key. */
  RSAPrivateCrtKeyParameters rsaPrivate()
  {
    M_KeyType_Data_RSAPrivate r = (M_KeyType_Data_RSAPrivate)data.data;
    return new RSAPrivateCrtKeyParameters(n, e, d, p, q, r.dmp1.value, r.dmq1.value, r.iqmp.value, true);
  }

  /** The M_KeyData of a secret key of this type with these bytes. */
  static M_KeyData secretData(long type, byte[] k)
  {
    if (type == 11)
    {
      M_KeyType_Data_DES des = new M_KeyType_Data_DES();
      des.k = new M_DESKey();
      des.k.value = k;
      return new M_KeyData(type, des);
    }
    if (type == 41)
    {
      M_KeyType_Data_DES2 des = new M_KeyType_Data_DES2();
      des.k = new M_DES2Key();
      des.k.value = k;
      return new M_KeyData(type, des);
    }
    if (type == 12)
    {
      M_KeyType_Data_DES3 des = new M_KeyType_Data_DES3();
      des.k = new M_DES3Key();
      des.k.value = k;
      return new M_KeyData(type, des);
    }
    M_KeyType_Data_Random rnd = new M_KeyType_Data_Random();
    rnd.k = new M_ByteBlock(k);
    return new M_KeyData(type, rnd);
  }
}
