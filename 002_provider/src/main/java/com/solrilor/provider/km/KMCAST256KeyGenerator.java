/*
 * Generates CAST256 secret keys by asking the inherited generateKey call for keysize/8 random
 * bytes. Only 128, 160, 192, 224 and 256 bits count as valid, and 256 is the default.
 */
package com.solrilor.provider.km;

import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;

import javax.crypto.SecretKey;

public class KMCAST256KeyGenerator extends KMKeyGenerator {
	public boolean isValidKeySize(int bits){
		if (bits==128 || bits==160 || bits==192 || bits==224 || bits==256) return true;
		return false;
	}

	protected SecretKey engineGenerateKey(){
		M_KeyGenParams params=new M_KeyGenParams();
		params.type=32L;
		params.params=new M_KeyType_GenParams_Random();
		((M_KeyType_GenParams_Random)params.params).lenbytes=new M_Word(keysize/8);
		return new KMCAST256Key(solriLorKM.generateKey(params,null,null));
	}

	public KMCAST256KeyGenerator(){
		keysize=256;
	}
}
