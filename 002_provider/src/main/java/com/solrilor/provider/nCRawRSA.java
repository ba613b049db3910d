package com.solrilor.provider;

/**
 * Raw RSA signing only.
 */
public class nCRawRSA extends nCSignature {
    public nCRawRSA () {
        // Only the signing mechanism is set here; no hash mechanism is assigned.
        signMech = 2L;
    }
}
