/*
 * Mechanism 55, 20-byte MAC; keys named HmacSHA1, HMACSHA1 or HMACwithSHA1 accepted.
 */
package com.solrilor.provider;

public class nCHmacSHA1 extends nCMac {
    public nCHmacSHA1() {
        this.mech = 55L;
        this.macLen = 20;
        this.algname = new String[] {"HmacSHA1", "HMACSHA1", "HMACwithSHA1"};
    }
}
