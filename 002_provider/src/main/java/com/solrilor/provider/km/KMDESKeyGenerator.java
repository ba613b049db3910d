/*
 * Generates DES secret keys through the inherited generateKey call. Only 64 bits is valid, and the
 * request carries no length field, so keysize is not sent.
 */
package com.solrilor.provider.km;

import com.solrilor.nfast.marshall.M_KeyGenParams;

import javax.crypto.SecretKey;

public class KMDESKeyGenerator extends KMKeyGenerator {
	public boolean isValidKeySize(int bits){
		if(bits!=64) return false;
		return true;
	}

	protected SecretKey engineGenerateKey(){
		M_KeyGenParams params=new M_KeyGenParams();
		params.type=11L;
		params.params=null;
		return new KMDESKey(solriLorKM.generateKey(params,null,null));
	}
}
