/*
 * Diffie-Hellman private key handle that CoreKey.getInstance builds for key type code 6; getX
 * reads the private value from the module through Utils.getX on its first call, caches it, and
 * turns a refusal into nCSecurityException with a fixed message.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;

public class CoreDHPrivateKey extends CoreDHKey implements DHPrivateKey {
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


	protected CoreDHPrivateKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
		super(keyid, length, signer);
		keySize = length;
	}
}
