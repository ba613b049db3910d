/*
 * Digest opening channels with mechanism 96 and reporting a 24-byte length.
 */
package com.solrilor.provider;

public class nCHashTiger extends nCHash {

    public nCHashTiger() {
        super(96L,
              24);
    }

}
