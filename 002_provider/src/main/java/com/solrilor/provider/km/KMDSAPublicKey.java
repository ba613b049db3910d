/*
 * DSA public key over a module Key; getY looks y up by key ID on the first call, caches it, and
 * rethrows lookup failures with a not-exportable message.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

public class KMDSAPublicKey extends KMDSAKey implements DSAPublicKey {

	public BigInteger getY() {
	  try {
	    if (y == null) y = Utils.getY(getKeyID());
	  } catch (nCSecurityException e) {
		throw new nCSecurityException("The public key data is not exportable outside of the module.");
	  }
	  return y;
	}

	public KMDSAPublicKey(Key key) {
	  super(key);
	}

	private BigInteger y;
}
