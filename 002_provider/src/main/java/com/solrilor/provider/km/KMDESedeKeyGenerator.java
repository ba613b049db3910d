/*
 * Generates DESede secret keys through the inherited generateKey call. Only 192 bits is valid, and
 * the request carries no length field, so keysize is not sent.
 */
package com.solrilor.provider.km;

import com.solrilor.nfast.marshall.M_KeyGenParams;

import javax.crypto.SecretKey;

public class KMDESedeKeyGenerator extends KMKeyGenerator {
	public boolean isValidKeySize(int bits){
		if(bits!=192) return false;
		return true;
	}

	protected SecretKey engineGenerateKey(){
		M_KeyGenParams params=new M_KeyGenParams();
		params.type=12L;
		params.params=null;
		return new KMDESedeKey(solriLorKM.generateKey(params,null,null));
	}
}
