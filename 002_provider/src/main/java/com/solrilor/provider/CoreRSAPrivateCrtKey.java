/*
 * RSA private key handle that CoreKey.getInstance builds for key type code 2. It adds the six CRT
 * components, and each getter asks Utils.getCrtParams for the full parameter set on its first call
 * but caches only the one value it returns. The modulus, private exponent and algorithm name are
 * inherited from CoreRSAPrivateKey.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class CoreRSAPrivateCrtKey extends CoreRSAPrivateKey implements RSAPrivateCrtKey {
	private BigInteger 
		coefficient = null,
		pExpP = null,
		pExpQ = null,
		p = null,
		q = null,
		e = null;
	

	/**
	 * Because each component has its own cache field, reading all six components calls
	 * Utils.getCrtParams six times; these getters also leave module errors unwrapped.
	 */
	public BigInteger getCrtCoefficient() {
		if (coefficient != null) return coefficient;
		coefficient = Utils.getCrtParams(getKeyID()).getCrtCoefficient();
		return coefficient;
	}


	public BigInteger getPrimeExponentP() {
		if (pExpP != null) return pExpP;
		pExpP = Utils.getCrtParams(getKeyID()).getPrimeExponentP();
		return pExpP;
	}


	public BigInteger getPrimeExponentQ() {
		if (pExpQ != null) return pExpQ;
		pExpQ = Utils.getCrtParams(getKeyID()).getPrimeExponentQ();
		return pExpQ;
	}


	public BigInteger getPrimeP() {
		if (p != null) return p;
		p = Utils.getCrtParams(getKeyID()).getPrimeP();
		return p;
	}


	public BigInteger getPrimeQ() {
		if (q != null) return q;
		q = Utils.getCrtParams(getKeyID()).getPrimeQ();
		return q;
	}


	public BigInteger getPublicExponent() {
		if (e != null) return e;
		e = Utils.getCrtParams(getKeyID()).getPublicExponent();
		return e;
	}


	protected CoreRSAPrivateCrtKey(M_KeyID key, int length, M_KeyHashAndMech sig) { super(key, length, sig); }
}
