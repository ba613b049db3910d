/*
 * Builds two maps between mechanism numbers and names once, at class load, and looks them up in
 * either direction. The fixed mechanisms are listed by number, and the block-cipher modes are
 * numbered in runs of four per algorithm starting at 110.
 */
package com.solrilor.nfast.marshall;

import java.util.HashMap;
import java.util.Map;

/**
 * The module's mechanisms by number and name. The block-cipher mechanisms are named
 * ALGmMODE[iBITS]pPADDING, e.g. DES3mCBCi64pPKCS5 (CBC with PKCS#5 padding and a 64-bit IV).
 */
public final class M_Mech
{
  /**
   * Both maps are filled only through add, so every name in one map has its number in the other.
   */
  private static final Map<String, Long> numbers = new HashMap<String, Long>();
  private static final Map<Long, String> names = new HashMap<Long, String>();

  static
  {
    add(0, "Any");
    add(2, "RSApPKCS1");
    add(10, "DSA");
    add(26, "DHKeyExchange");
    add(44, "SHA1Hash");
    add(45, "MD5Hash");
    add(46, "MD2Hash");
    add(52, "RIPEMD160Hash");
    add(53, "HMACMD2");
    add(54, "HMACMD5");
    add(55, "HMACSHA1");
    add(58, "RSAhMD5pPKCS1");
    add(59, "RSAhSHA1pPKCS1");
    add(93, "SHA256Hash");
    add(94, "SHA384Hash");
    add(95, "SHA512Hash");
    add(96, "TigerHash");
    add(97, "HMACSHA256");
    add(98, "HMACSHA384");
    add(99, "HMACSHA512");
    add(100, "HMACTiger");
    add(101, "HMACRIPEMD160");
    add(102, "ArcFourpNONE");
    String[] algs = {"DES", "DES2", "DES3", "CAST", "Blowfish", "CAST256", "Rijndael", "Serpent", "Twofish"};
    // Each algorithm takes four numbers in algs order, e.g. DES gets 110 to 113, DES2 gets 114 to
    // 117, and Twofish, the ninth, gets 142 to 145.
    long n = 110;
    for (int i = 0; i < algs.length; i++)
    {
      // The first five algorithms carry a 64-bit IV in the padded CBC name and the rest carry 128
      // bits, e.g. index 6 gives RijndaelmCBCi128pPKCS5 at 137.
      String iv = (i < 5) ? "i64" : "i128";
      add(n++, algs[i] + "mECBpNONE");
      add(n++, algs[i] + "mECBpPKCS5");
      add(n++, algs[i] + "mCBCpNONE");
      add(n++, algs[i] + "mCBC" + iv + "pPKCS5");
    }
  }

  private M_Mech() {}

  private static void add(long n, String name)
  {
    numbers.put(name, n);
    names.put(n, name);
  }

  /** @throws IllegalArgumentException if no mechanism has this name */
  public static long toInt(String name)
  {
    // The lookup needs an exact, case-sensitive match of the whole name.
    Long n = numbers.get(name);
    if (n == null)
      throw new IllegalArgumentException("Unknown mechanism " + name);
    return n;
  }

  public static String toString(long mech)
  {
    String s = names.get(mech);
    // An unknown number gets a generated name such as UnknownMech200 instead of null.
    return (s == null) ? "UnknownMech" + mech : s;
  }
}
