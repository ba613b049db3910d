/*
 * Generates Serpent secret keys as keysize/8 random bytes on the module and wraps the result in
 * KMSerpentKey; keysize starts at 256.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyType_GenParams_Random;
import com.solrilor.nfast.marshall.M_Word;

import javax.crypto.SecretKey;

public class KMSerpentKeyGenerator extends KMKeyGenerator {

    public KMSerpentKeyGenerator() {
	super();
	keysize = 256;
    }

    public boolean isValidKeySize(int size) {
	// Accepts whole bytes from 8 to 256 bits; sizes 1 to 7 pass the range test but fail the
	// multiple-of-8 test.
	if ((size >= 1) && (size <= 256) && ((size % 8) == 0))
	    return true;
	return false;
    }

    protected SecretKey engineGenerateKey() {
	M_KeyGenParams kgp = new M_KeyGenParams();

	kgp.type = 29L;

	// Bits become bytes by integer division, so 256 gives 32 and 8 gives 1.
	kgp.params = new M_KeyType_GenParams_Random();
	((M_KeyType_GenParams_Random)kgp.params).lenbytes = new M_Word(keysize/8);

	Key key = solriLorKM.generateKey(kgp, null, null);

	return (new KMSerpentKey(key));
    }

}
