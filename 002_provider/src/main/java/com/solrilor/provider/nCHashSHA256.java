/*
 * Digest opening channels with mechanism 93 and reporting a 32-byte length.
 */
package com.solrilor.provider;

public class nCHashSHA256 extends nCHash {

    public nCHashSHA256() {
        super(93L,
              32);
    }
}
