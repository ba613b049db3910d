/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name CAST.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMCASTKey extends KMKey implements SecretKey {
	public String getAlgorithm(){return "CAST";}

	KMCASTKey(){super();}

	public KMCASTKey(Key onekey){
		super(onekey);
	}
}
