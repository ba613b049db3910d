/*
 * Digest opening channels with mechanism 94 and reporting a 48-byte length.
 */
package com.solrilor.provider;

public class nCHashSHA384 extends nCHash {

    public nCHashSHA384() {
        super(94L,
              48);
    }
}
