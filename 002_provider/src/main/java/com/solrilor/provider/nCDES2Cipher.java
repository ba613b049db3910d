package com.solrilor.provider;

/**
 * nCDES2Cipher is a CipherSpi for DES2 encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The following standard algorithm mode and padding scheme
 * combinations are supported:
 * <UL>
 * <LI><B>DES2, ECB, PKCS #5</B>
 * <LI><B>DES2, ECB, None</B>
 * <LI><B>DES2, CBC, PKCS #5</B>
 * <LI><B>DES2, CBC, None</B>
 * </UL>
 */
public class nCDES2Cipher extends nCBlockCipher {
  
  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCDES2Cipher() {
    super();
    BLOCK_SIZE = 8; // 64 bits
    algorithm = "DES2";
    mechAlgorithm = "DES2";
  }

}
