/*
 * A SecretKey reporting "Serpent" around a Key; KMKey.getInstance uses the package-private
 * no-argument constructor reflectively.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMSerpentKey extends KMKey implements SecretKey {
    public String getAlgorithm() {
        return "Serpent";
    }

    KMSerpentKey() {
        super();
    }

    public KMSerpentKey(Key key) {
        super(key);
    }
}
