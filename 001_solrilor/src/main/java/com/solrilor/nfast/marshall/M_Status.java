/*
 * Defines the module's reply status numbers as constants and names them for messages by scanning a
 * flat table of constant and name pairs.
 */
package com.solrilor.nfast.marshall;

/** The status codes of the module's replies and their names. */
public final class M_Status
{
  /**
   * Zero means success, and the reply carries arguments only then; every other value names a
   * failure.
   */
  public static final long OK = 0;
  public static final long UnknownCommand = 1;
  public static final long InvalidParameter = 2;
  public static final long UnknownID = 3;
  public static final long AccessDenied = 4;
  public static final long InvalidData = 5;
  public static final long TypeMismatch = 6;
  public static final long NoCard = 7;
  public static final long WrongCard = 8;
  public static final long PassphraseIncorrect = 9;
  public static final long NotFIPSAuthorised = 10;
  public static final long VerifyFailed = 11;
  public static final long HashMismatch = 12;
  /**
   * The codes are not contiguous: 13 to 30 have no constant here, so they print as unknown.
   */
  public static final long DecryptFailed = 31;
  public static final long MechanismNotExpected = 39;
  public static final long InvalidLength = 44;

  /**
   * The constants are autoboxed to Long, which toString's cast relies on; a constant added above
   * gets its name only if it is also paired here.
   */
  private static final Object[] table = {
    OK, "OK", UnknownCommand, "UnknownCommand", InvalidParameter, "InvalidParameter",
    UnknownID, "UnknownID", AccessDenied, "AccessDenied", InvalidData, "InvalidData",
    TypeMismatch, "TypeMismatch", NoCard, "NoCard", WrongCard, "WrongCard",
    PassphraseIncorrect, "PassphraseIncorrect", NotFIPSAuthorised, "NotFIPSAuthorised",
    VerifyFailed, "VerifyFailed", HashMismatch, "HashMismatch", DecryptFailed, "DecryptFailed",
    MechanismNotExpected, "MechanismNotExpected", InvalidLength, "InvalidLength"};

  private M_Status() {}

  public static String toString(long status)
  {
    for (int i = 0; i < table.length; i += 2)
      if (((Long)table[i]).longValue() == status)
        return (String)table[i + 1];
    // A code missing from the table, e.g. 13, prints as UnknownStatus13.
    return "UnknownStatus" + status;
  }
}
