/*
 * A SecretKey reporting "Rijndael" around a Key; KMKey.getInstance uses the package-private
 * no-argument constructor reflectively.
 */
package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

import javax.crypto.SecretKey;

public class KMRijndaelKey extends KMKey implements SecretKey {
    public String getAlgorithm() {
        return "Rijndael";
    }

    KMRijndaelKey() {
        super();
    }

    public KMRijndaelKey(Key key) {
        super(key);
    }
}
