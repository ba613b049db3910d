package com.solrilor.provider;

/**
 * nCDESCipher is a CipherSpi for DES encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The following standard algorithm mode and padding scheme
 * combinations are supported:
 * <UL>
 * <LI><B>DES, ECB, PKCS #5</B>
 * <LI><B>DES, ECB, None</B>
 * <LI><B>DES, CBC, PKCS #5</B>
 * <LI><B>DES, CBC, None</B>
 * </UL>
 */
public class nCDESCipher extends nCBlockCipher {
  
  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCDESCipher() {
    super();
    BLOCK_SIZE = 8; // 64 bits
    algorithm = "DES";
    mechAlgorithm = "DES";
  }
}
