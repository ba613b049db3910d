/*
 * DSA private key over a module Key; getX looks x up by key ID on the first call and caches it.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

public class KMDSAPrivateKey extends KMDSAKey implements DSAPrivateKey {

	public BigInteger getX() {
	  // Any nCSecurityException from the lookup is replaced by one stating that the key material
	  // is not exportable.
	  try {
	    if (x == null) {
	      x = Utils.getX(getKeyID());
	    }
	  } catch (nCSecurityException e) {
		  throw new nCSecurityException("The private key material is not exportable outside of the HSM");
	  }
	  return x;
	}

	// package visibility only
	KMDSAPrivateKey() {}

	public KMDSAPrivateKey(Key key) {
	  super(key);
	}

	private BigInteger x;

}
