/*
 * Holds this component's release numbers, build stamp and dependency tags as compile-time
 * constants, and exposes them only through static getters. version() and versionString() derive
 * their results from the three numeric fields. versionnoString() and versionstrString() return
 * fixed tag text, so both pairs must be kept in step by hand on a release. Running main prints the
 * version tag, the build string and the full tag list.
 */
package com.solrilor.provider;

/**
 * Reports the version of this software.
 */
public class jcecspversion {

	/**
	 * Major, minor and patch are the only inputs to version() and versionString().
	 */
	private static final int version_releasemajor=1;
	private static final int version_releaseminor=5;
	private static final int version_releasepatch=6;
	/**
	 * The separator between the numbers, and the character appended after the patch number in
	 * versionString().
	 */
	private static final char version_infixchar='.';
	private static final char version_suffixchar=' ';
	private static final long version_checkintimehigh=0;
	private static final long version_checkintimelow=1063286130L;
	private static final String version_checkinstring="2003-09-11 14:15:30";
	private static final String version_buildstring="2003-09-11 14:15:30";
	private static final String version_compname="jcecsp";
	private static final String version_no="1.5.6cam2";
	private static final String version_str="1.5.6cam2";
	/**
	 * Holds one line per dependency path, each made of a slash-separated path, a space and its
	 * tag, with a final newline; the first line pairs version_compname with version_no.
	 */
	private static final String version_alltagsstring="jcecsp 1.5.6cam2\njcecsp/build 2.11.23cam3\njcecsp/kmjava 1.10.1cam1\njcecsp/kmjava/build 2.11.23cam3\njcecsp/kmjava/jutils 1.2.0cam21\njcecsp/kmjava/jutils/build 2.11.23cam3\njcecsp/kmjava/jutils/cutils 1.4.4cam8\njcecsp/kmjava/jutils/cutils/build 2.11.23cam3\njcecsp/kmjava/nfjava 1.10.0cam11\njcecsp/kmjava/nfjava/build 2.11.23cam3\njcecsp/kmjava/nfjava/nflibs 2.6.3cam3\njcecsp/kmjava/nfjava/nflibs/build 2.11.23cam3\njcecsp/kmjava/nfjava/nflibs/emclib 1.1.1cam52\njcecsp/kmjava/nfjava/nflibs/emclib/build 2.11.23cam3\njcecsp/kmjava/nfjava/nflibs/cutils 1.4.4cam8\njcecsp/kmjava/nfjava/nflibs/cutils/build 2.11.23cam3\njcecsp/kmjava/nfjava/jutils 1.2.0cam21\njcecsp/kmjava/nfjava/jutils/build 2.11.23cam3\njcecsp/kmjava/nfjava/jutils/cutils 1.4.4cam8\njcecsp/kmjava/nfjava/jutils/cutils/build 2.11.23cam3\njcecsp/kmjava/sworld 1.29.12cam5\njcecsp/kmjava/sworld/build 2.11.23cam3\njcecsp/kmjava/sworld/cutils 1.4.4cam8\njcecsp/kmjava/sworld/cutils/build 2.11.23cam3\njcecsp/kmjava/sworld/nflibs 2.6.3cam3\njcecsp/kmjava/sworld/nflibs/build 2.11.23cam3\njcecsp/kmjava/sworld/nflibs/emclib 1.1.1cam52\njcecsp/kmjava/sworld/nflibs/emclib/build 2.11.23cam3\njcecsp/kmjava/sworld/nflibs/cutils 1.4.4cam8\njcecsp/kmjava/sworld/nflibs/cutils/build 2.11.23cam3\njcecsp/nfjava 1.10.0cam11\njcecsp/nfjava/build 2.11.23cam3\njcecsp/nfjava/nflibs 2.6.3cam3\njcecsp/nfjava/nflibs/build 2.11.23cam3\njcecsp/nfjava/nflibs/emclib 1.1.1cam52\njcecsp/nfjava/nflibs/emclib/build 2.11.23cam3\njcecsp/nfjava/nflibs/cutils 1.4.4cam8\njcecsp/nfjava/nflibs/cutils/build 2.11.23cam3\njcecsp/nfjava/jutils 1.2.0cam21\njcecsp/nfjava/jutils/build 2.11.23cam3\njcecsp/nfjava/jutils/cutils 1.4.4cam8\njcecsp/nfjava/jutils/cutils/build 2.11.23cam3\njcecsp/jutils 1.2.0cam21\njcecsp/jutils/build 2.11.23cam3\njcecsp/jutils/cutils 1.4.4cam8\njcecsp/jutils/cutils/build 2.11.23cam3\n";
	private static final String version_sub_build="2.11.23cam3";
	private static final String version_sub_kmjava="1.10.1cam1";
	private static final String version_sub_jutils="1.2.0cam21";
	private static final String version_sub_nfjava="1.10.0cam11";

	/**
	 * Packs the numbers as major + minor/1000 + patch/1000000, so 1, 5, 6 gives about 1.005006;
	 * comparing results orders releases only while minor and patch stay below 1000.
	 */
	public static final double version() {
	    return (version_releasemajor+version_releaseminor*.001
			+version_releasepatch*.000001);
	}

	public static final String versionString() {
	    // The leading empty string forces string concatenation; without it the int and char would
	    // be added as numbers. With the current values this gives "1.5.6 ", trailing space
	    // included, which differs from versionnoString().
	    return ("" + version_releasemajor + version_infixchar
			+ version_releaseminor + version_infixchar
			+ version_releasepatch + version_suffixchar);
	}

	public static final String checkinString() {
	    return version_checkinstring;
	}

	public static final String buildString() {
	    return version_buildstring;
	}

	public static final String compnameString() {
	    return version_compname;
	}

	public static final String versionnoString() {
	    return version_no;
	}

	public static final String versionstrString() {
	    return version_str;
	}

	public static final String alltagsString() {
	    return version_alltagsstring;
	}

	/**
	 * The tag list already ends in a newline, so println leaves a blank line after it.
	 */
	public static void main(String[] args) {
	    System.out.println("This is jcecspversion " + versionnoString() +
			       " " + version_buildstring
			       );
	    System.out.println(version_alltagsstring);
	}

	public static final String subbuildString() {
	    return version_sub_build;
	}

	public static final String subkmjavaString() {
	    return version_sub_kmjava;
	}

	public static final String subjutilsString() {
	    return version_sub_jutils;
	}

	public static final String subnfjavaString() {
	    return version_sub_nfjava;
	}

	/**
	 * Private so the class is never instantiated and all access is static.
	 */
	private jcecspversion() { }
}
