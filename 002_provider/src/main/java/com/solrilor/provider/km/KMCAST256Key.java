/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name CAST256.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMCAST256Key extends KMKey implements SecretKey {
	public String getAlgorithm(){return "CAST256";}

	KMCAST256Key(){super();}

	public KMCAST256Key(Key onekey){
		super(onekey);
	}
}
