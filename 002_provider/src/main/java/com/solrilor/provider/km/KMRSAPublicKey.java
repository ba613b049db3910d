/*
 * Public RSA key wrapper: as a PublicKey, getKeyID here always resolves to the public key ID, and
 * the modulus and exponent are each read once and cached.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class KMRSAPublicKey extends KMKey implements RSAPublicKey {

	public KMRSAPublicKey(Key key) {
		super(key);
	}

	public BigInteger getPublicExponent() {
		try {
			if (exponent == null) {
				exponent = Utils.getExponent(getKeyID());
			}
		} catch (nCSecurityException nse) {
			throw new nCSecurityException(
					"The private key material is not exportable outside of the HSM");
		}

		return exponent;
	}

	public BigInteger getModulus() {
		try {

			if (modulus == null) {
				modulus = Utils.getModulus(getKeyID());
				return modulus;
			}
		} catch (nCSecurityException nse) {
			throw new nCSecurityException(
					"The key material is not exportable outside of the HSM");
		}
		return modulus;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	private BigInteger modulus, exponent;
}
