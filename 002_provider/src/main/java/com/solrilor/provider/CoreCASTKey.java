package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.SecretKey;

/**
 * A secret CAST key, built on the class com.solrilor.provider.CoreKey.
 */
public class CoreCASTKey extends CoreKey
                         implements SecretKey {

    /**
     * @return Returns CAST.
     */
    public String getAlgorithm() {
        // Name reported through Key.getAlgorithm(); this class adds no state of its own beyond
        // CoreKey.
        return "CAST";
    }

    /**
     * Arguments pass to CoreKey unchanged.
     */
    protected CoreCASTKey(M_KeyID keyid, int length, M_KeyHashAndMech signer) {
        super(keyid, length, signer);
    }
}
