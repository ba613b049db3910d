/*
 * Sets the inherited mechanism, 16-byte MAC length and three HmacMD5 names.
 */
package com.solrilor.provider;

public class nCHmacMD5 extends nCMac {
    public nCHmacMD5() {
        this.mech = 54L;
        this.macLen = 16;
        this.algname = new String[] {"HmacMD5", "HMACMD5", "HMACwithMD5"};
    }
}
