/*
 * Secret key type built on KMKey from an existing Key, reporting the algorithm name Blowfish.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMBlowfishKey extends KMKey implements SecretKey {
	public String getAlgorithm(){return "Blowfish";}

	KMBlowfishKey(){super();}

	public KMBlowfishKey(Key onekey){
		super(onekey);
	}
}
