/*
 * Generates DES2 secret keys through the inherited generateKey call. Only 128 bits is valid, and
 * the request carries no length field, so keysize is not sent.
 */
package com.solrilor.provider.km;

import com.solrilor.nfast.marshall.M_KeyGenParams;

import javax.crypto.SecretKey;

public class KMDES2KeyGenerator extends KMKeyGenerator {
	public boolean isValidKeySize(int bits){
		if(bits!=128) return false;
		return true;
	}

	protected SecretKey engineGenerateKey(){
		M_KeyGenParams params=new M_KeyGenParams();
		params.type=41L;
		params.params=null;
		return new KMDES2Key(solriLorKM.generateKey(params,null,null));
	}
}
