/*
 * Sets up the block-cipher base for Rijndael with 16-byte blocks.
 */
package com.solrilor.provider;

/**
 * A Rijndael block cipher.
 */
public class nCRijndaelCipher extends nCBlockCipher
{

    public nCRijndaelCipher ()
    {
        super.BLOCK_SIZE = 16;
        algorithm = "Rijndael";
        mechAlgorithm = "Rijndael";
    }
}
