/*
 * Configures nCBlockCipher for Twofish with a 16-byte block; everything else is inherited.
 */
package com.solrilor.provider;

public class nCTwofishCipher extends nCBlockCipher
{
	public nCTwofishCipher()
	{
		super();
		BLOCK_SIZE = 16;
		algorithm = "Twofish";
		mechAlgorithm = "Twofish";
	}
}
