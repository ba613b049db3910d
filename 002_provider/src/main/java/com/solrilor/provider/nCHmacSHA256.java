/*
 * Mechanism 97, 32-byte MAC; keys named HmacSHA256, HMACSHA256 or HMACwithSHA256 accepted.
 */
package com.solrilor.provider;

public class nCHmacSHA256 extends nCMac {
    public nCHmacSHA256() {
        this.mech = 97L;
        this.macLen = 32;
        this.algname = new String[] {"HmacSHA256", "HMACSHA256", "HMACwithSHA256"};
    }
}
