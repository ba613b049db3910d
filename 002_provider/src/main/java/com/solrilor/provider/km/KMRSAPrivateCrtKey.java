/*
 * Private RSA key that exposes the CRT values. On its first call, each getter fetches the CRT
 * parameters through Utils.getCrtParams with the merged key ID and keeps only the value it asked
 * for. Each value therefore costs its own fetch once, and later calls return the cached copy.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

class KMRSAPrivateCrtKey extends KMRSAPrivateKey implements RSAPrivateCrtKey {

	KMRSAPrivateCrtKey() {
		super();
		this.p = this.q = this.e = null;
	}

	public KMRSAPrivateCrtKey(Key key) {
		super(key);
		this.p = this.q = this.e = null;
	}

	public BigInteger getCrtCoefficient() {
		if (coefficient == null) {
			coefficient = Utils.getCrtParams(getKeyID()).getCrtCoefficient();
		}
		return coefficient;
	}

	public BigInteger getPrimeExponentP() {
		if (pExpP == null) {
			pExpP = Utils.getCrtParams(getKeyID()).getPrimeExponentP();
		}
		return pExpP;
	}

	public BigInteger getPrimeExponentQ() {
		if (pExpQ == null) {
			pExpQ = Utils.getCrtParams(getKeyID()).getPrimeExponentQ();
		}
		return pExpQ;
	}

	public BigInteger getPrimeP() {
		if (p == null) {
			p = Utils.getCrtParams(getKeyID()).getPrimeP();
		}
		return p;
	}

	public BigInteger getPrimeQ() {
		if (q == null) {
			q = Utils.getCrtParams(getKeyID()).getPrimeQ();
		}
		return q;
	}

	/**
	 * Read from the private key's CRT parameters, not through the public key ID.
	 */
	public BigInteger getPublicExponent() {
		if (e == null) {
			e = Utils.getCrtParams(getKeyID()).getPublicExponent();
		}
		return e;
	}

	/**
	 * Per-value caches: null means not yet fetched, and only the matching getter fills each one.
	 */
	BigInteger p, q, coefficient, pExpP, pExpQ, e;
}
