package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_DHPrivate;
import com.solrilor.nfast.marshall.M_Word;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * Generates DH key pairs on the module through solriLorKM.generateKey. Both returned keys wrap the
 * same Key.
 */
public class KMDHKeyPairGenerator extends KMKeyPairGenerator {

	/**
	 * Set by a DHParameterSpec and cleared by a new size. While it is set, p and g are sent with
	 * the request and flags is 1.
	 */
	private M_DiscreteLogGroup dlg = null;
	/**
	 * Sent as xlength. It stays 160 unless a spec supplies a positive size.
	 */
	private int xlength = 160;

	public KeyPair generateKeyPair() {
		M_KeyGenParams genparams = new M_KeyGenParams();
		M_KeyType_GenParams_DHPrivate ps = new M_KeyType_GenParams_DHPrivate();

		// DH private key type
		genparams.type = 6L;
		genparams.params = ps;

		// Specify that we are providing the parameters only if a
		// DHParameterSpec has been supplied to initialize
		ps.flags = (dlg == null) ? 0 : 1;
		ps.plength = new M_Word(keysize);
		ps.xlength = new M_Word(xlength);
		ps.dlg = dlg;

		Key key = solriLorKM.generateKey(genparams, null, null);
		KMDHPublicKey publicKey = new KMDHPublicKey(key);
		// Passing the public key's params fills the private key's cached spec, so its getParams
		// never needs a lookup.
		KMDHPrivateKey privateKey = new KMDHPrivateKey(key, publicKey.getParams());

		return new KeyPair(publicKey, privateKey);
	}

	public void initialize(int keysize, SecureRandom random) {
		// A new size asks for a new group, so a group from an earlier spec is dropped.
		dlg = null;
		super.initialize(keysize, random);
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// The supplied random source is not used.
		setParams(params);
	}

	/**
	 * Any other spec type throws before any field changes.
	 */
	private final void setParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (params instanceof DHParameterSpec) {
			DHParameterSpec spec = (DHParameterSpec) params;

			dlg = new M_DiscreteLogGroup();

			dlg.g = new M_Bignum(spec.getG());
			dlg.p = new M_Bignum(spec.getP());

			// The prime sets plength: a 2048-bit p gives keysize 2048, replacing any value from
			// initialize(int).
			keysize = spec.getP().bitLength();

			// An L of 0 means none was given, so xlength keeps its current value.
			if (spec.getL() > 0) {
				xlength = spec.getL();
			}
		}
		else if (params instanceof DHGenParameterSpec) {
			dlg = null;
			xlength = ((DHGenParameterSpec) params).getExponentSize();
			keysize = ((DHGenParameterSpec) params).getPrimeSize();
		}
		else {
			throw new InvalidAlgorithmParameterException("Bad AlgorithmParameterSpec");
		}
	}

	/**
	 * The random source is ignored, so null is passed.
	 */
	public void initialize(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		initialize(params, null);
	}

}
