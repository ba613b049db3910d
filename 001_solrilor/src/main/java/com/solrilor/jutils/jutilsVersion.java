/*
 * Supplies fixed version details for the jutils component through static methods. Each method
 * returns a literal or one of the private constants, so nothing is computed at run time. The same
 * values are written in both places, so a version change has to update the literals and the fields
 * alike to keep them agreeing.
 */
package com.solrilor.jutils;

/** Version information for jutils
 *  @version version 1.002018 */
public class jutilsVersion
{
  private static final int  version_releasemajor    = 1;
  private static final int  version_releaseminor    = 2;
  private static final int  version_releasepatch    = 18;
  private static final char version_infixchar       = '.';
  private static final char version_suffixchar      = ' ';
  private static final long version_checkintimehigh = 0L;
  private static final long version_checkintimelow  = 1208343612L;
  private static final String version_checkinstring  ="2008-04-16 12:00:12";
  private static final String version_buildstring    ="2008-04-16 12:00:12";
  private static final String version_compname       ="jutils";
  private static final String version_no             ="1.2.18cam18";
  private static final String version_str            ="1.2.18cam18";
  private static final String version_alltagsstring  ="jutils 1.2.18cam18\njutils/build 2.38.12cam9\njutils/cutils 1.17.41cam48";
  private static final String version_sub_cutils     ="1.17.41cam48";
  private static final String version_sub_build      ="2.38.12cam9";

  private jutilsVersion() {
    /* Do not allow instance creation */ 
  }

  /**
   * Equals major + minor/1000 + patch/1000000 from the fields above: 1 + 0.002 + 0.000018 =
   * 1.002018.
   */
  public static final double version() { return 1.002018; }
  /**
   * Laid out as major, infix '.', minor, infix, patch, then the suffix character, hence the
   * trailing space.
   */
  public static final String versionString() { return "1.2.18 "; }
  public static final String checkinString() { return "2008-04-16 12:00:12"; }
  public static final String buildString() { return "2008-04-16 12:00:12"; }
  public static final String compnameString() { return "jutils"; }
  public static final String versionnoString() { return "1.2.18cam18"; }
  public static final String versionstrString() { return "1.2.18cam18"; }
  /**
   * The lines are separated by newlines: the component's own name and number, then one
   * component/part line for each bundled part, using the numbers that the sub accessors return.
   */
  public static final String alltagsString() { return "jutils 1.2.18cam18\njutils/build 2.38.12cam9\njutils/cutils 1.17.41cam48".toString(); }

  public static void main(String[] args) {
    /* Version information */
    System.out.println("This is jutilsVersion " + versionnoString() + " " + version_checkinstring);
    System.out.println(version_alltagsstring);
  }

  public static final String subcutilsString() { return version_sub_cutils; }
  public static final String subbuildString() { return version_sub_build; }
  
}
