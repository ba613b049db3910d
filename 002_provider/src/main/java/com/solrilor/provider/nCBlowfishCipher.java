package com.solrilor.provider;

/**
 * nCBlowfishCipher is a CipherSpi for Blowfish encryption and
 * decryption operations in solriLor's hardware.
 * <BR><BR>
 * The supported algorithm mode and padding schemes are:
 * <BR><BR>
 * <UL>
 * <LI><B>Blowfish, ECB, PKCS #5</B>
 * <LI><B>Blowfish, ECB, None</B>
 * <LI><B>Blowfish, CBC, PKCS #5</B>
 * <LI><B>Blowfish, CBC, None</B>
 * </UL>
 */
public class nCBlowfishCipher extends nCBlockCipher {

  /**
   * Sets the block size, the algorithm name and the
   * solriLor mechanism name.
   */
  public nCBlowfishCipher() {
    super();
    BLOCK_SIZE = 8;
    algorithm = "Blowfish";
    mechAlgorithm = "Blowfish";
  }
}
