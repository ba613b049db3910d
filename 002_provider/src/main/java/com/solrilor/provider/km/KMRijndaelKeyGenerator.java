/*
 * Generates Rijndael secret keys as keysize/8 random bytes on the module and wraps the result in
 * KMRijndaelKey; keysize starts at 256.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;

import javax.crypto.SecretKey;

public class KMRijndaelKeyGenerator extends KMKeyGenerator {

	public KMRijndaelKeyGenerator() {
		super();
		keysize = 256;
	}

	public boolean isValidKeySize(int size) {
		// Accepts 128 to 256 bits in steps of 32 (128, 160, 192, 224 and 256); for example, 200
		// fails because 200 % 32 is 8.
		if ((size < 128) || (size > 256) || ((size % 32) != 0))
			return false;
		return true;
	}

	protected SecretKey engineGenerateKey() {
		M_KeyGenParams kgp = new M_KeyGenParams();
		kgp.type = 30L;

		M_KeyType_GenParams_Random random = new M_KeyType_GenParams_Random();
		kgp.params = random;
		// Bits become bytes by integer division: 256 gives 32 and 128 gives 16.
		random.lenbytes = new M_Word(keysize / 8);

		Key key = solriLorKM.generateKey(kgp, null, null);

		return (new KMRijndaelKey(key));
	}

}
