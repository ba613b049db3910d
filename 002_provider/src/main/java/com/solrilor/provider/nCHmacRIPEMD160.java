/*
 * Sets the inherited mechanism, 20-byte MAC length and three accepted HmacRIPEMD160 algorithm
 * names.
 */
package com.solrilor.provider;

public class nCHmacRIPEMD160 extends nCMac {
    public nCHmacRIPEMD160() {
        this.mech = 101L;
        this.macLen = 20;
        this.algname = new String[] {"HmacRIPEMD160", "HMACRIPEMD160", "HMACwithRIPEMD160"};
    }
}
