/*
 * Private half of a DH pair held as a module Key. The parameters come from the constructor, or are
 * looked up by public key ID when none were given. x is fetched on first request and cached.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public class KMDHPrivateKey extends KMKey implements DHPrivateKey {
	private DHParameterSpec spec;
	private BigInteger x;

	public String getAlgorithm() {
		return "DH";
	}

	/** Returns the parameters used by this key. */
	public DHParameterSpec getParams() {
		// A key made with the no-argument constructor, or given a null spec, fetches its
		// parameters on first call and keeps them for later calls.
		if (spec == null) {
			spec = (DHParameterSpec) Utils.getParams(getPublicKeyID());
		}

		return spec;
	}

	/** Returns x: the private DH value. (javax.crypto.interfaces.DHPrivateKey) */
	public BigInteger getX() {
		// Any nCSecurityException from the lookup is replaced by one stating that the key material
		// is not exportable.
		try {
			if (x == null) {
				x = Utils.getX(getKeyID());
			}
		}
		catch (nCSecurityException e) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}

		return x;
	}

	public KMDHPrivateKey() {
	}

	public KMDHPrivateKey(Key key, DHParameterSpec spec) {
		super(key);
		this.spec = spec;
	}

}
