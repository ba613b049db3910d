/*
 * Configures nCBlockCipher for Serpent with a 16-byte block; everything else is inherited.
 */
package com.solrilor.provider;

public class nCSerpentCipher extends nCBlockCipher
{
	public nCSerpentCipher()
	{
		super();
		BLOCK_SIZE = 16;
		algorithm = "Serpent";
		mechAlgorithm = "Serpent";
	}
}
