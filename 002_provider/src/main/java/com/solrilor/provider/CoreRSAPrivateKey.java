/*
 * RSA private key handle and base of the CRT variant, reporting algorithm RSA. getPrivateExponent
 * and getModulus each fetch one value through Utils on their first call, cache it, and turn a
 * refusal into nCSecurityException with a fixed message.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class CoreRSAPrivateKey extends CoreKey implements RSAPrivateKey {
	private BigInteger modulus, exponent;


	public BigInteger getPrivateExponent() {
		try {
			// A null field, whether before the first fetch or after a failed one, triggers a new
			// fetch, so a failure is never cached.
			if (exponent != null) return exponent;

			exponent = Utils.getExponent(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}

		return exponent;
	}


	public BigInteger getModulus() {
		try {
			if (modulus != null) return modulus;

			modulus = Utils.getModulus(getKeyID());
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The key material is not exportable outside of the HSM");
		}

		return modulus;
	}


	public String getAlgorithm() { return "RSA"; }


	protected CoreRSAPrivateKey(M_KeyID key, int length, M_KeyHashAndMech signer) { super(key, length, signer); }
}
