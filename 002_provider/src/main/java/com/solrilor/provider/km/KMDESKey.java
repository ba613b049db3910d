/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name DES.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMDESKey extends KMKey implements SecretKey {
	public String getAlgorithm(){return "DES";}

	KMDESKey(){super();}

	public KMDESKey(Key onekey){
		super(onekey);
	}
}
