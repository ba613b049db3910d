/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name DES2.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMDES2Key extends KMKey implements SecretKey {
	public String getAlgorithm(){return "DES2";}

	KMDES2Key(){super();}

	public KMDES2Key(Key onekey){
		super(onekey);
	}
}
