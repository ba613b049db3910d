/*
 * Signature set up with hash mechanism 45 and signing mechanism 58.
 */
package com.solrilor.provider;

public class nCMD5withRSA extends nCSignature {

    public nCMD5withRSA() {
        this.hashMech = 45L;
        this.signMech = 58L;
    }

}
