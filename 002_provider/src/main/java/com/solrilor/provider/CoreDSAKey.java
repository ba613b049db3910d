/*
 * Shared base of the DSA private and public key handles, reporting algorithm DSA and fetching the
 * key's domain parameters from the module through Utils.getParams, cast to DSAParameterSpec.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

class CoreDSAKey extends CoreKey implements DSAKey {
	private DSAParams params = null;


	public DSAParams getParams() {
		try {
			// The params are cached only after a successful fetch, so a failed fetch is retried on
			// the next call; a failure surfaces as a new nCSecurityException with a fixed message.
			if (params != null) return params;

			params = (DSAParameterSpec) Utils.getParams(getKeyID());
			return params;
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}
	}

	public String getAlgorithm() { return "DSA"; }


	protected CoreDSAKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
		super(keyid, length, signer);
	}
}
