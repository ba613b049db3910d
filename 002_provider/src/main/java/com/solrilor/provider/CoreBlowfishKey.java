/*
 * Secret key reporting "Blowfish" as its algorithm; its key ID, length, and key hash and mechanism
 * go straight to CoreKey's constructor.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.SecretKey;

public class CoreBlowfishKey extends CoreKey
                             implements SecretKey
{

    public String getAlgorithm()
    {
        return "Blowfish";
    }

    protected CoreBlowfishKey(M_KeyID keyid, int length, M_KeyHashAndMech signer)
    {
        super(keyid,length,signer);
    }

}
