/*
 * Maps key-type numbers to names for printing by scanning one flat table of number and name pairs
 * in order.
 */
package com.solrilor.nfast.marshall;

/** The names of the module's key types. */
public final class M_KeyType
{
  /**
   * Even slots hold boxed Long numbers and odd slots hold their names; toString depends on this
   * pairing and on the numbers being Longs.
   */
  private static final Object[] table = {
    1L, "RSAPublic", 2L, "RSAPrivate", 3L, "DSAPublic", 5L, "DHPublic", 6L, "DHPrivate",
    11L, "DES", 12L, "DES3", 15L, "ArcFour", 18L, "CAST", 19L, "DSAPrivate",
    25L, "HMACMD2", 26L, "HMACMD5", 27L, "HMACSHA1", 28L, "HMACRIPEMD160",
    29L, "Serpent", 30L, "Rijndael", 31L, "Twofish", 32L, "CAST256", 33L, "Blowfish",
    34L, "HMACSHA256", 35L, "HMACSHA384", 36L, "HMACSHA512", 37L, "HMACTiger", 41L, "DES2"};

  private M_KeyType() {}

  public static String toString(long type)
  {
    for (int i = 0; i < table.length; i += 2)
      if (((Long)table[i]).longValue() == type)
        return (String)table[i + 1];
    // Any number missing from the table gets a generated name, e.g. 40 gives UnknownKeyType40.
    return "UnknownKeyType" + type;
  }
}
