/*
 * Mechanism 100, 24-byte MAC; keys named HmacTiger, HMACTiger or HMACwithTiger accepted.
 */
package com.solrilor.provider;

public class nCHmacTiger extends nCMac {
    public nCHmacTiger() {
        this.mech = 100L;
        this.macLen = 24;
        this.algname = new String[] {"HmacTiger", "HMACTiger", "HMACwithTiger"};
    }
}
