/*
 * Supplies fixed version details for the kmjava component, including the numbers of the parts it
 * bundles, through static methods on a class that cannot be instantiated. Every accessor returns a
 * literal or a private constant, so the values are duplicated and must be changed together. main
 * prints the version number and check-in string, then the tag listing with one part per line.
 */
package com.solrilor.km;

/** Version information for kmjava
 *  @version version 1.014025 */
public class kmversion
{
  private static final int  version_releasemajor    = 1;
  private static final int  version_releaseminor    = 14;
  private static final int  version_releasepatch    = 25;
  private static final char version_infixchar       = '.';
  private static final char version_suffixchar      = ' ';
  private static final long version_checkintimehigh = 0L;
  private static final long version_checkintimelow  = 1212594463L;
  private static final String version_checkinstring  ="2008-06-04 16:47:43";
  private static final String version_buildstring    ="2008-06-04 16:47:43";
  private static final String version_compname       ="kmjava";
  private static final String version_no             ="1.14.25cam48";
  private static final String version_str            ="1.14.25cam48";
  private static final String version_alltagsstring  ="kmjava 1.14.25cam48\nkmjava/build 2.38.12cam9\nkmjava/jutils 1.2.18cam18\nkmjava/nfjava 1.12.10cam12\nkmjava/sworld 1.44.22cam11";
  private static final String version_sub_nfjava     ="1.12.10cam12";
  private static final String version_sub_jutils     ="1.2.18cam18";
  private static final String version_sub_build      ="2.38.12cam9";
  private static final String version_sub_sworld     ="1.44.22cam11";

  private kmversion() {
    /* Do not allow instance creation */ 
  }

  /**
   * 1 + 14/1000 + 25/1000000 = 1.014025; as a number it keeps versions in order only while minor
   * and patch each stay below 1000.
   */
  public static final double version() { return 1.014025; }
  public static final String versionString() { return "1.14.25 "; }
  public static final String checkinString() { return "2008-06-04 16:47:43"; }
  public static final String buildString() { return "2008-06-04 16:47:43"; }
  public static final String compnameString() { return "kmjava"; }
  public static final String versionnoString() { return "1.14.25cam48"; }
  public static final String versionstrString() { return "1.14.25cam48"; }
  public static final String alltagsString() { return "kmjava 1.14.25cam48\nkmjava/build 2.38.12cam9\nkmjava/jutils 1.2.18cam18\nkmjava/nfjava 1.12.10cam12\nkmjava/sworld 1.44.22cam11".toString(); }

  public static void main(String[] args) {
    /* Version information */
    System.out.println("This is kmversion " + versionnoString() + " " + version_checkinstring);
    System.out.println(version_alltagsstring);
  }

  /**
   * Same text as nfjavaversion.versionnoString(), just as the jutils entry matches
   * jutilsVersion.versionnoString(); these are copied by hand, since nothing here reads those
   * classes.
   */
  public static final String subnfjavaString() { return version_sub_nfjava; }
  public static final String subjutilsString() { return version_sub_jutils; }
  public static final String subbuildString() { return version_sub_build; }
  public static final String subsworldString() { return version_sub_sworld; }
  
}
