/*
 * DSA private key handle that CoreKey.getInstance builds for key type code 19; getX reads the
 * private value through Utils.getX on its first call, caches it, and turns a refusal into
 * nCSecurityException with a fixed message.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

public class CoreDSAPrivateKey extends CoreDSAKey implements DSAPrivateKey {
	private BigInteger x;


	public BigInteger getX() {
		try {
			if (x != null) return x;
			x = Utils.getX(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}

		return x;
	}


	protected CoreDSAPrivateKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
		super(keyid, length, signer);
	}
}
