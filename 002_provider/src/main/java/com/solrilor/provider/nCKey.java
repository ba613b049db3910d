package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A key that lives on the module: the engines use its ID there, the signer to attach to commands
 * (null outside the world), and its size in bits.
 */
public interface nCKey {
    M_KeyID getKeyID();
    M_KeyHashAndMech getSigner();
    int getKeySize();
}
