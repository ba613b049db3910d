/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name DESede.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMDESedeKey extends KMKey implements SecretKey {
	public String getAlgorithm(){return "DESede";}

	KMDESedeKey(){super();}

	public KMDESedeKey(Key onekey){
		super(onekey);
	}
}
