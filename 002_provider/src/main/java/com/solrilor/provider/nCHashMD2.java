/*
 * Digest opening channels with mechanism 46 and reporting a 16-byte length.
 */
package com.solrilor.provider;

public class nCHashMD2 extends nCHash {

    public nCHashMD2() {
        super(46L,
              16);
    }

}
