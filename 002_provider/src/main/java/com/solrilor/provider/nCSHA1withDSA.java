package com.solrilor.provider;

/**
 * A <code>Signature</code> implementation for SHA1withDSA.
 */
public class nCSHA1withDSA extends nCSignature {
    public nCSHA1withDSA () {
        // Sets a hash mechanism as well as a signing mechanism, unlike nCRawRSA.
        hashMech = 44L;
        signMech = 10L;
    }
}
