/*
 * Mechanism 99, 64-byte MAC; keys named HmacSHA512, HMACSHA512 or HMACwithSHA512 accepted.
 */
package com.solrilor.provider;

public class nCHmacSHA512 extends nCMac {
    public nCHmacSHA512() {
        this.mech = 99L;
        this.macLen = 64;
        this.algname = new String[] {"HmacSHA512", "HMACSHA512", "HMACwithSHA512"};
    }
}
