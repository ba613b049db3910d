/*
 * Mechanism 98, 48-byte MAC; keys named HmacSHA384, HMACSHA384 or HMACwithSHA384 accepted.
 */
package com.solrilor.provider;

public class nCHmacSHA384 extends nCMac {
    public nCHmacSHA384() {
        this.mech = 98L;
        this.macLen = 48;
        this.algname = new String[] {"HmacSHA384", "HMACSHA384", "HMACwithSHA384"};
    }
}
