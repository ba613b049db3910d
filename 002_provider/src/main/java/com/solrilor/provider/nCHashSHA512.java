/*
 * Digest opening channels with mechanism 95 and reporting a 64-byte length.
 */
package com.solrilor.provider;

public class nCHashSHA512 extends nCHash {

    public nCHashSHA512() {
        super(95L,
              64);
    }
}
