/*
 * Supplies fixed version details for the nfjava component and the parts bundled with it, through
 * static methods only. Each accessor hands back a literal or a private constant, so the fields and
 * the method bodies carry the same values and have to be edited together. main prints the version
 * number with the check-in string, then the tag listing.
 */
package com.solrilor.nfast;

/** Version information for nfjava
 *  @version version 1.01201 */
public class nfjavaversion
{
  private static final int  version_releasemajor    = 1;
  private static final int  version_releaseminor    = 12;
  private static final int  version_releasepatch    = 10;
  private static final char version_infixchar       = '.';
  private static final char version_suffixchar      = ' ';
  private static final long version_checkintimehigh = 0L;
  private static final long version_checkintimelow  = 1214564517L;
  private static final String version_checkinstring  ="2008-06-27 12:01:57";
  private static final String version_buildstring    ="2008-06-27 12:01:57";
  private static final String version_compname       ="nfjava";
  private static final String version_no             ="1.12.10cam12";
  private static final String version_str            ="1.12.10cam12";
  private static final String version_alltagsstring  ="nfjava 1.12.10cam12\nnfjava/build 2.38.12cam9\nnfjava/jutils 1.2.18cam18\nnfjava/msgs 2.35.4cam7";
  private static final String version_sub_jutils     ="1.2.18cam18";
  private static final String version_sub_build      ="2.38.12cam9";
  private static final String version_sub_msgs       ="2.35.4cam7";

  private nfjavaversion() {
    /* Do not allow instance creation */ 
  }

  /**
   * 1 + 12/1000 + 10/1000000 = 1.012010, which is written as the double literal 1.01201 with the
   * trailing zero dropped.
   */
  public static final double version() { return 1.01201; }
  public static final String versionString() { return "1.12.10 "; }
  public static final String checkinString() { return "2008-06-27 12:01:57"; }
  public static final String buildString() { return "2008-06-27 12:01:57"; }
  public static final String compnameString() { return "nfjava"; }
  public static final String versionnoString() { return "1.12.10cam12"; }
  public static final String versionstrString() { return "1.12.10cam12"; }
  /**
   * The lines are separated by newlines: the nfjava entry first, then build, jutils and msgs as
   * nfjava/part, each number matching the sub accessors below.
   */
  public static final String alltagsString() { return "nfjava 1.12.10cam12\nnfjava/build 2.38.12cam9\nnfjava/jutils 1.2.18cam18\nnfjava/msgs 2.35.4cam7".toString(); }

  public static void main(String[] args) {
    /* Version information */
    System.out.println("This is nfjavaversion " + versionnoString() + " " + version_checkinstring);
    System.out.println(version_alltagsstring);
  }

  /**
   * Same text as jutilsVersion.versionnoString().
   */
  public static final String subjutilsString() { return version_sub_jutils; }
  public static final String subbuildString() { return version_sub_build; }
  public static final String submsgsString() { return version_sub_msgs; }
  
}
