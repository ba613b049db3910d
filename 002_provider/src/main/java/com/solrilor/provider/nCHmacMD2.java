/*
 * Mechanism 53, 16-byte MAC; keys named HmacMD2, HMACMD2 or HMACwithMD2 accepted.
 */
package com.solrilor.provider;

public class nCHmacMD2 extends nCMac {
    public nCHmacMD2() {
        this.mech = 53L;
        this.macLen = 16;
        this.algname = new String[] {"HmacMD2", "HMACMD2", "HMACwithMD2"};
    }
}
