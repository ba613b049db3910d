/*
 * Common base of the DSA public and private keys: reports DSA as the algorithm and fetches the
 * group parameters by public key ID on first use, caching them.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCSecurityException;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

public abstract class KMDSAKey extends KMKey implements DSAKey {
    private DSAParams params;

    public String getAlgorithm() {
        return "DSA";
    }

    /** Returns the parameters used by this key. */
	public DSAParams getParams() {
		try {
			if (params == null) {
				// The first call stores the fetched spec and returns at once, so later calls skip
				// the lookup; a failed lookup is rethrown with a not-exportable message.
				return params = (DSAParameterSpec) Utils.getParams(getPublicKeyID());
			}
		}
		catch (nCSecurityException e) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}

		return params;
	}

	// package visibility only
	KMDSAKey() {
	}

	public KMDSAKey(Key key) {
		super(key);
	}

}
