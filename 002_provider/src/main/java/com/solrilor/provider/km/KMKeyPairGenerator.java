/*
 * Base for the key pair generators here: keysize starts at 1024 bits, initialize replaces it, and
 * the random source is not kept.
 */
package com.solrilor.provider.km;

import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

public abstract class KMKeyPairGenerator extends KeyPairGeneratorSpi {

    int keysize;

    public KMKeyPairGenerator() {
	keysize = 1024;
    }

    public void initialize(int keysize, SecureRandom ra) {
	this.keysize = keysize;
    }

}
