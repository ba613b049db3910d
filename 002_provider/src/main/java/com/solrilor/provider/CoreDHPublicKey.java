/*
 * Diffie-Hellman public key handle that CoreKey.getInstance builds for key type code 5; getY
 * exports the key once through Utils.exportKey, keeps the whole DH public data, and returns its gx
 * value.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;

public class CoreDHPublicKey extends CoreDHKey implements DHPublicKey {
	private M_KeyType_Data_DHPublic data = null;


	public BigInteger getY() {
		// The first call exports the key; later calls reuse the stored data without contacting the
		// module again.
		if (data == null) data = getData();

		return data.gx.value;
	}


	/**
	 * Unlike the other getters, this export is not wrapped in an nCSecurityException handler, and
	 * the two casts throw ClassCastException if the reply does not carry DH public data.
	 */
	private final M_KeyType_Data_DHPublic getData() {
		return (M_KeyType_Data_DHPublic) ((M_Cmd_Reply_Export) Utils.exportKey(getKeyID()).reply).data.data;
	}


	protected CoreDHPublicKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
		super(keyid, length, signer);
	}
}
