/*
 * Generates CAST secret keys by asking the inherited generateKey call for keysize/8 random bytes.
 * Valid sizes run from 8 to 128 bits in multiples of 8, with 128 as the default.
 */
package com.solrilor.provider.km;

import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;

import javax.crypto.SecretKey;

public class KMCASTKeyGenerator extends KMKeyGenerator {
	public boolean isValidKeySize(int bits){
		if ((bits<1)||(bits>128)||(bits%8!=0)) return false;
		return true;
	}

	protected SecretKey engineGenerateKey(){
		M_KeyGenParams params=new M_KeyGenParams();
		params.type=18L;
		params.params=new M_KeyType_GenParams_Random();
		((M_KeyType_GenParams_Random)params.params).lenbytes=new M_Word(keysize/8);
		return new KMCASTKey(solriLorKM.generateKey(params,null,null));
	}

	public KMCASTKeyGenerator(){
		keysize=128;
	}
}
