/*
 * Base for the secret key generators here: subclasses define isValidKeySize and read keysize in
 * engineGenerateKey.
 */
package com.solrilor.provider.km;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

public abstract class KMKeyGenerator extends KeyGeneratorSpi {

    int keysize;

    public abstract boolean isValidKeySize(int keysize);

    /**
     * Parameter specs are always rejected; only a key size can configure these generators.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom ra)
        throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException("Bad AlgorithmParameterSpec");
    }

    /**
     * Leaves keysize at its current value; the random source is ignored.
     */
    protected void engineInit(SecureRandom ra) {
    }

    /**
     * A size that fails isValidKeySize throws InvalidParameterException and leaves the previous
     * keysize in place.
     */
    protected void engineInit(int keysize, SecureRandom ra) {
	if (isValidKeySize(keysize)) {
	    this.keysize = keysize;
	} else {
	    throw new InvalidParameterException("Invalid key size "+keysize);
	}
    }

    /**
     * Stores the size as given, without consulting isValidKeySize.
     */
    public void initialize(int keysize, SecureRandom ra) {
	this.keysize = keysize;
    }

}
