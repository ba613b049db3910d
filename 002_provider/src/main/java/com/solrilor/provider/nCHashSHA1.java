/*
 * Digest opening channels with mechanism 44 and reporting a 20-byte length.
 */
package com.solrilor.provider;

public class nCHashSHA1 extends nCHash {

    public nCHashSHA1() {
        super(44L,
              20);
    }

}
