/*
 * Digest opening channels with mechanism 52 and reporting a 20-byte length.
 */
package com.solrilor.provider;

public class nCHashRIPEMD160 extends nCHash {

    public nCHashRIPEMD160() {
        super(52L,
              20);
    }
}
