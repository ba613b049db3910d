package com.solrilor.provider;

/**
 * nCCAST256Cipher is a CipherSpi for CAST256 encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The following standard algorithm mode and padding scheme
 * combinations are supported:
 * <UL>
 * <LI><B>CAST256, ECB, PKCS #5</B>
 * <LI><B>CAST256, ECB, None</B>
 * <LI><B>CAST256, CBC, PKCS #5</B>
 * <LI><B>CAST256, CBC, None</B>
 * </UL>
 */
public class nCCAST256Cipher extends nCBlockCipher {

  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCCAST256Cipher() {
    super();
    BLOCK_SIZE = 16; // 128 bits
    algorithm = "CAST256";
    mechAlgorithm = "CAST256";
  }
}
