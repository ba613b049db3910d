package com.solrilor.provider;

/**
 * nCCASTCipher is a CipherSpi for CAST encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The supported algorithm mode and padding schemes are:
 * <BR><BR>
 * <UL>
 * <LI><B>CAST, ECB, PKCS #5</B>
 * <LI><B>CAST, ECB, None</B>
 * <LI><B>CAST, CBC, PKCS #5</B>
 * <LI><B>CAST, CBC, None</B>
 * </UL>
 */
public class nCCASTCipher extends nCBlockCipher {

  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCCASTCipher() {
    super();
    BLOCK_SIZE = 8;
    algorithm = "CAST";
    mechAlgorithm = "CAST";
  }
}
