/*
 * Generates RSA key pairs on the module. generateKeyPair requests one new RSA private key of
 * keysize bits, 1024 unless initialize changed it. The single resulting Key is wrapped as both a
 * KMRSAPublicKey and a KMRSAPrivateCrtKey.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_RSAPrivate;
import com.solrilor.nfast.marshall.M_Word;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class KMRSAKeyPairGenerator extends KMKeyPairGenerator {

	public void initialize(int keysize, SecureRandom ra) {
		super.initialize(keysize, ra);
	}

	/**
	 * Parameter specs are rejected; only initialize with a size configures this generator.
	 */
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom ra)
			throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(
				"Bad AlgorithmParameterSpec");
	}

	public KeyPair generateKeyPair() {
		M_KeyGenParams param = new M_KeyGenParams();
		M_KeyType_GenParams_RSAPrivate rsaP = new M_KeyType_GenParams_RSAPrivate();

		param.type = 2L;
		param.params = rsaP;
		rsaP.flags = 0;
		// The bit length is passed on unchanged; no range check is made here.
		rsaP.lenbits = new M_Word(keysize);

		// Both wrappers share this one Key, so it stays registered in KMKey's table until both
		// have been discarded.
		Key k = solriLorKM.generateKey(param, null, null);

		KMRSAPublicKey pk = new KMRSAPublicKey(k);
		KMRSAPrivateCrtKey prk = new KMRSAPrivateCrtKey(k);

		return (new KeyPair(pk, prk));

	}
}
