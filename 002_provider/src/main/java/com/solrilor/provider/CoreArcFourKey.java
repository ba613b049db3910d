/*
 * Secret key reporting "ArcFour" as its algorithm; it adds no state, and its protected constructor
 * passes the key ID, length and key hash to CoreKey.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.SecretKey;

/**
 * A secret ArcFour key.
 */
public class CoreArcFourKey extends CoreKey
                            implements SecretKey
{
    /**
     * Return ArcFour.
     *
     * @return ArcFour.
     */
    public String getAlgorithm() {
        return "ArcFour";
    }

    protected CoreArcFourKey(M_KeyID keyid, int length, M_KeyHashAndMech keyHash) {
        super(keyid, length, keyHash);
    }
}
