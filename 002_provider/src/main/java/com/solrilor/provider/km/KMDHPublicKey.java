/*
 * Public half of a DH pair. The module's public data holds p and g in dlg and y in gx; it is
 * fetched once by getPublicKeyData and cached in data, which getData, getParams and getY all
 * share.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class KMDHPublicKey extends KMKey implements DHPublicKey {
	private M_KeyType_Data_DHPublic data = null;
	/**
	 * -1 marks a size not yet known; the first getParams call fills it from getKeySize.
	 */
	private int keysize = -1;

	M_KeyType_Data_DHPublic getData() {
		if (data == null) {
			data = (M_KeyType_Data_DHPublic) getPublicKeyData();
		}

		return data;
	}

	public String getAlgorithm() {
		return "DH";
	}

	public DHParameterSpec getParams() {
		if (data == null) {
			data = (M_KeyType_Data_DHPublic) getPublicKeyData();
		}

		if (keysize == -1) {
			keysize = getKeySize();
		}

		M_DiscreteLogGroup params = data.dlg;
		// A new spec is built on each call, with the cached keysize as its third argument.
		return new DHParameterSpec(params.p.value, params.g.value, keysize);
	}

	public BigInteger getY() {
		if (data == null) {
			data = (M_KeyType_Data_DHPublic) getPublicKeyData();
		}

		return data.gx.value;
	}

	public KMDHPublicKey(Key key) {
		super(key);
		this.data = null;
	}

	// package visibility only
	KMDHPublicKey() {
		this.data = null;
	}

	// package visibility only
	KMDHPublicKey(M_KeyType_Data_DHPublic data, int keysize) {
		// Data passed here skips the lazy fetch in getData, getParams and getY, and a keysize
		// passed here skips getKeySize.
		this.data = data;
		this.keysize = keysize;
	}

}
