/*
 * Digest opening channels with mechanism 45 and reporting a 16-byte length.
 */
package com.solrilor.provider;

public class nCHashMD5 extends nCHash {

    public nCHashMD5() {
        super(45L,
              16);
    }
    
}
