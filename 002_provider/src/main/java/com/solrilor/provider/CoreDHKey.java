/*
 * Shared base of the Diffie-Hellman private and public key handles, reporting algorithm DH and
 * fetching the key's domain parameters from the module through Utils.getParams.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

class CoreDHKey extends CoreKey implements DHKey {
	private DHParameterSpec spec = null;


	public DHParameterSpec getParams() {
		try {
			// The spec is cached only after a successful fetch; a failure leaves it null, so the
			// next call asks the module again, and the caught exception is replaced by a new
			// nCSecurityException with a fixed message.
			if (spec != null) return spec;
			spec = (DHParameterSpec) Utils.getParams(getKeyID());
			return spec;
		} catch(nCSecurityException nCse) {
			throw new nCSecurityException("The private key material is not exportable outside of the HSM");
		}
	}


	public String getAlgorithm() { return "DH"; }


	protected CoreDHKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
		super(keyid, length, signer);
	}
}
