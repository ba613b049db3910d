/*
 * Supplies fixed version details for the jcecsp component and the four parts listed in its tags,
 * through static methods on a class with a private constructor. Values appear both as private
 * constants and as literals inside the methods, so a change has to touch both to keep them the
 * same. main prints the version number and check-in string, then the tag listing line by line.
 */
package com.solrilor.provider;

/** Version information for jcecsp
 *  @version version 1.014040 */
public class jcecspversion
{
  private static final int  version_releasemajor    = 1;
  private static final int  version_releaseminor    = 14;
  private static final int  version_releasepatch    = 40;
  private static final char version_infixchar       = '.';
  private static final char version_suffixchar      = ' ';
  private static final long version_checkintimehigh = 0L;
  private static final long version_checkintimelow  = 1215187378L;
  private static final String version_checkinstring  ="2008-07-04 17:02:58";
  private static final String version_buildstring    ="2008-07-04 17:02:58";
  private static final String version_compname       ="jcecsp";
  private static final String version_no             ="1.14.40cam24";
  private static final String version_str            ="1.14.40cam24";
  private static final String version_alltagsstring  ="jcecsp 1.14.40cam24\njcecsp/build 2.38.12cam9\njcecsp/jutils 1.2.18cam18\njcecsp/kmjava 1.14.25cam48\njcecsp/nfjava 1.12.10cam12";
  private static final String version_sub_nfjava     ="1.12.10cam12";
  private static final String version_sub_jutils     ="1.2.18cam18";
  private static final String version_sub_kmjava     ="1.14.25cam48";
  private static final String version_sub_build      ="2.38.12cam9";

  private jcecspversion() {
    /* Do not allow instance creation */ 
  }

  /**
   * 1 + 14/1000 + 40/1000000 = 1.014040; kmversion shares minor 14, so only the last three digits,
   * 040 against 025, tell the two apart.
   */
  public static final double version() { return 1.014040; }
  /**
   * Major, '.', minor, '.', patch and the space suffix character, giving "1.14.40 ".
   */
  public static final String versionString() { return "1.14.40 "; }
  public static final String checkinString() { return "2008-07-04 17:02:58"; }
  public static final String buildString() { return "2008-07-04 17:02:58"; }
  public static final String compnameString() { return "jcecsp"; }
  public static final String versionnoString() { return "1.14.40cam24"; }
  public static final String versionstrString() { return "1.14.40cam24"; }
  public static final String alltagsString() { return "jcecsp 1.14.40cam24\njcecsp/build 2.38.12cam9\njcecsp/jutils 1.2.18cam18\njcecsp/kmjava 1.14.25cam48\njcecsp/nfjava 1.12.10cam12".toString(); }

  public static void main(String[] args) {
    /* Version information */
    System.out.println("This is jcecspversion " + versionnoString() + " " + version_checkinstring);
    System.out.println(version_alltagsstring);
  }

  /**
   * Same text as nfjavaversion.versionnoString(); subkmjavaString() likewise matches
   * kmversion.versionnoString(), and subjutilsString() matches jutilsVersion.versionnoString().
   */
  public static final String subnfjavaString() { return version_sub_nfjava; }
  public static final String subjutilsString() { return version_sub_jutils; }
  public static final String subkmjavaString() { return version_sub_kmjava; }
  public static final String subbuildString() { return version_sub_build; }
  
}
