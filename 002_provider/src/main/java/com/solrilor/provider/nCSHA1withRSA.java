/*
 * Configures nCSignature with fixed hash and signing mechanism codes; everything else is
 * inherited.
 */
package com.solrilor.provider;

public class nCSHA1withRSA extends nCSignature {
	public nCSHA1withRSA()
	{
		super();
		hashMech = 44L;
		signMech = 59L;
	}
}
