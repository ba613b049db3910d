/*
 * Builds DSA key pairs on the module. initialize sets either a size or, given DSAParams, a fixed
 * p, q and g group held in dlg. generateKeyPair turns that state into one solriLorKM.generateKey
 * request, and the resulting Key backs both returned keys.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_DSAPrivate;
import com.solrilor.nfast.marshall.M_Word;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;

public class KMDSAKeyPairGenerator extends KMKeyPairGenerator {

	/**
	 * Null until a DSAParams spec is given. initialize by size leaves it in place, so a group set
	 * earlier still goes with later requests.
	 */
	M_DSADiscreteLogGroup dlg = null;

	public void initialize(int keysize, SecureRandom random) {
		super.initialize(keysize, random);
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// The supplied random source is not used.
		if (params instanceof DSAParams) {
			// Only DSAParams specs such as DSAParameterSpec are accepted; any other spec,
			// including null, fails the instanceof test and is rejected.
			setParams((DSAParams) params);
		}
		else {
			throw new InvalidAlgorithmParameterException("Bad AlgorithmParameterSpec");
		}
	}

	private final void setParams(DSAParams params) throws InvalidAlgorithmParameterException {
		dlg = new M_DSADiscreteLogGroup();

		dlg.g = new M_Bignum(params.getG());
		dlg.p = new M_Bignum(params.getP());
		dlg.q = new M_Bignum(params.getQ());
	}

	public KeyPair generateKeyPair() {
		M_KeyGenParams genparams = new M_KeyGenParams();
		M_KeyType_GenParams_DSAPrivate ps = new M_KeyType_GenParams_DSAPrivate();

		// DSA private key type
		genparams.type = 19L;
		genparams.params = ps;

		// Specify that we are providing the parameters only if
		// initialize(AlgorithmParameterSpec...) has been called
		ps.flags = (dlg == null) ? 0 : 1;
		// lenbits carries keysize as it stands, because setParams does not change keysize to match
		// the given p.
		ps.lenbits = new M_Word(keysize);
		ps.dlg = dlg;

		Key key = solriLorKM.generateKey(genparams, null, null);
		return new KeyPair(new KMDSAPublicKey(key), new KMDSAPrivateKey(key));
	}

}
