/*
 * DSA public key handle that CoreKey.getInstance builds for key type code 3; getY reads the public
 * value through Utils.getY on its first call, caches it, and turns a refusal into
 * nCSecurityException stating that the public data cannot be exported.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

public class CoreDSAPublicKey extends CoreDSAKey implements DSAPublicKey {
	private M_KeyType_Data_DSAPublic data;
	private BigInteger y;

	
	public BigInteger getY() {
		try {
			if (y != null) return y;
			y = Utils.getY(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The public key data is not exportable outside of the module.");
		}

		return y;
	}


	protected CoreDSAPublicKey(M_KeyID key, int length, M_KeyHashAndMech signer) { super(key, length, signer); }
}
