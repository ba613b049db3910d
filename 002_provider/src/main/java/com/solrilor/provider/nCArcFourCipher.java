/*
 * Configures the inherited block-cipher fields for the ArcFour stream cipher: a one-byte block
 * size, the ArcFourpNONE mechanism name and PKCS5 off, while setting a mode or padding always
 * throws.
 */
package com.solrilor.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class nCArcFourCipher extends nCBlockCipher
{
	 public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("ArcFour cipher doesn't have any modes. It is a Stream Cipher.");
	 }

	protected void setPadding(String padding) throws NoSuchPaddingException
	{
			throw new NoSuchPaddingException("ArcFour doesn't except any padding.");
	}

	public nCArcFourCipher()
	{
		BLOCK_SIZE = 1;
		algorithm = "ArcFour";
		mechAlgorithm = "ArcFourpNONE";
		pkcs5 = false;
	}
}
