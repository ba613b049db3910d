/*
 * A SecretKey reporting "Twofish" around a Key; KMKey.getInstance uses the package-private
 * no-argument constructor reflectively.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMTwofishKey extends KMKey implements SecretKey {
    public String getAlgorithm() {
        return "Twofish";
    }

    KMTwofishKey() {
        super();
    }

    public KMTwofishKey(Key key) {
        super(key);
    }
}
