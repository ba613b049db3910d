package com.solrilor.provider;

/**
 * nCDESedeCipher is a CipherSpi for Triple DES encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The following standard algorithm mode and padding scheme
 * combinations are supported:
 * <UL>
 * <LI><B>DESede, ECB, PKCS #5</B>
 * <LI><B>DESede, ECB, None</B>
 * <LI><B>DESede, CBC, PKCS #5</B>
 * <LI><B>DESede, CBC, None</B>
 * </UL>
 */
public class nCDESedeCipher extends nCBlockCipher {

  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCDESedeCipher() {
    super();
    BLOCK_SIZE = 8; // 64 bits
    algorithm = "DESede";
    mechAlgorithm = "DES3";
  }
}
