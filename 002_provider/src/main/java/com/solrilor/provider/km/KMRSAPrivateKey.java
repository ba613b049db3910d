/*
 * Private RSA key wrapper whose modulus and private exponent are each read from the module once
 * and then cached.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class KMRSAPrivateKey extends KMKey implements RSAPrivateKey {

	KMRSAPrivateKey() {
		super();
	}

	public KMRSAPrivateKey(Key key) {
		super(key);
	}

	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * The modulus is read through the public key ID, loading the public half if needed, because
	 * getKeyID on this class yields the merged ID. An nCSecurityException is replaced by one
	 * saying the material cannot leave the HSM.
	 */
	public BigInteger getModulus() {
		try {

			if (modulus == null) {
				modulus = Utils.getModulus(getPublicKeyID());
				return modulus;
			}
		} catch (nCSecurityException nse) {
			throw new nCSecurityException(
					"The key material is not exportable outside of the HSM");
		}
		return modulus;
	}

	public BigInteger getPrivateExponent() {
		try {
			// Read through the merged key ID. After a failure the cache stays null, so the next
			// call tries again.
			if (exponent == null) {
				exponent = Utils.getExponent(getKeyID());
			}
		} catch (nCSecurityException nse) {
			throw new nCSecurityException(
					"The private key material is not exportable outside of the HSM");
		}

		return exponent;
	}

	private BigInteger modulus, exponent;
}
