package com.solrilor.nfast.marshall;

/** The names of the plaintext types: 1 Bytes, 2 Hash, 3 Bignum, 4 Hash16. */
public final class M_PlainTextType
{
  private static final String[] names = {null, "Bytes", "Hash", "Bignum", "Hash16"};

  private M_PlainTextType() {}

  public static String toString(long type)
  {
    return (type > 0 && type < names.length) ? names[(int)type] : "UnknownPlainTextType" + type;
  }
}
