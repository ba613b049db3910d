/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name ArcFour.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMArcFourKey extends KMKey implements SecretKey {
	public String getAlgorithm(){return "ArcFour";}

	KMArcFourKey(){super();}

	public KMArcFourKey(Key onekey){
		super(onekey);
	}
}
